/** Stand-in for the framework's push client: no push channel, it only records that it was started (stubs/, not the real framework). */
package com.dianping.base.push.pushservice;

import android.content.Context;

public class Push {

    private static volatile boolean started;

    public static void startPushService(Context context) {
        started = true;
    }

    /** Whether startPushService has been called. */
    public static boolean isStarted() {
        return started;
    }
}
