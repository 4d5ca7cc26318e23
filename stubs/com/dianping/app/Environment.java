/** Stand-in for the framework's app/device environment facts (stubs/, not the real framework). */
package com.dianping.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Environment {

    /** The package's versionName, or "1.0" when the package manager has none. */
    public static String versionName() {
        try {
            Context app = DPApplication.instance();
            String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            return name == null ? "1.0" : name;
        } catch (Exception e) {
            return "1.0";
        }
    }

    /** The app is built debuggable (ApplicationInfo.FLAG_DEBUGGABLE). */
    public static boolean isDebug() {
        DPApplication app = DPApplication.instance();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String mapiUserAgent() {
        return "MApi 1.1 (" + DPApplication.instance().getPackageName() + " " + versionName() + "; Android "
                + Build.VERSION.RELEASE + ")";
    }

    /** The phone's device id; "000000000000000" when there is no telephony or no permission to read it. */
    @SuppressWarnings("deprecation")
    public static String imei() {
        try {
            TelephonyManager tm = (TelephonyManager) DPApplication.instance().getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            if (id != null && id.length() > 0) {
                return id;
            }
        } catch (Exception e) {
            // SecurityException without READ_PHONE_STATE
        }
        return "000000000000000";
    }

    /** A random UUID made once and kept in the default preferences. */
    public static synchronized String uuid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DPApplication.instance());
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
