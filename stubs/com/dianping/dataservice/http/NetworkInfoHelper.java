/** Stand-in for the framework's network type helper (stubs/, not the real framework). */
package com.dianping.dataservice.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkInfoHelper {
    public static final int NETWORK_TYPE_NONE = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_MOBILE = 2;

    private final Context context;

    public NetworkInfoHelper(Context context) {
        this.context = context;
    }

    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_TYPE_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_TYPE_WIFI : NETWORK_TYPE_MOBILE;
    }
}
