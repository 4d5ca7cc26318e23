/** Stand-in for the channel SDK's process helper (stubs/, not the real SDK). */
package com.tencent.base.util;

import android.app.Application;

public final class ProcessUtils {

    private ProcessUtils() {
    }

    /** True when this process bears the package name (or its name is unknown). */
    public static boolean isMainProcess(Application application) {
        String name = Application.getProcessName();
        return name == null || name.equals(application.getPackageName());
    }
}
