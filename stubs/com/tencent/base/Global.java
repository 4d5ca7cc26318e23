/** Stand-in for the channel SDK's process-wide holder of the application context (stubs/, not the real SDK). */
package com.tencent.base;

import android.app.Application;
import android.content.Context;

public final class Global {

    private static volatile Context context;

    private Global() {
    }

    public static void init(Application application) {
        context = application;
    }

    /** The application given to init, or null before it. */
    public static Context getContext() {
        return context;
    }
}
