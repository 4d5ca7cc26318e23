/** Stand-in for the web container's statistics hook: takes the helper the app installs, unused here (stubs/, not the real framework). */
package com.dianping.zeus.utils;

import android.content.Context;

public class ZeusGaWrapper {

    /** Statistics callbacks the web container reports through. */
    public interface IZeusGaHelper {
        void ga(Context context, String eventId, String nodeName, int keyId, String action);

        void pv(long time, String command, int network, int tunnel, int code, int requestBytes, int responseBytes,
                int responseTime);
    }

    public static void setZeusGaHelper(IZeusGaHelper gaHelper) {
    }
}
