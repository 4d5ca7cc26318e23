/**
 * Stand-in for the app framework's logger (stubs/, not the real framework): lines at or above LEVEL
 * (android.util.Log priorities; default INFO, so d() shows once LEVEL is 2 or 3) go to logcat and to
 * FileAppender's code log.
 */
package com.dianping.util;

import com.dianping.util.log.FileAppender;

public class Log {

    public static int LEVEL = android.util.Log.INFO;

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, "D", tag, msg);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, "I", tag, msg);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, "E", tag, msg);
    }

    private static void log(int priority, String letter, String tag, String msg) {
        if (priority < LEVEL) {
            return;
        }
        android.util.Log.println(priority, tag, String.valueOf(msg));
        FileAppender.getInstance().append(letter + "/" + tag + ": " + msg);
    }
}
