/*
 * Debug-only logging under the "TimesSquare" tag; nothing is logged unless Environment.isDebug()
 * is true.
 */
package com.dianping.wed.calendar;

import android.util.Log;

import com.dianping.app.Environment;

/**
 * 提供debug类型的log打印方法。
 *
 */
final class Logr {
    public static void d(String message) {
        if (Environment.isDebug()) {
            Log.d("TimesSquare", message);
        }
    }

    /**
     * The message is formatted only in debug mode.
     */
    public static void d(String message, Object... args) {
        if (Environment.isDebug()) {
            d(String.format(message, args));
        }
    }
}
