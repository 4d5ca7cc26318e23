/** Stand-in for the channel SDK's logger: writes to android.util.Log (stubs/, not the real SDK). */
package com.tencent.wns.client.log;

import android.util.Log;

public final class WnsClientLog {

    private WnsClientLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
