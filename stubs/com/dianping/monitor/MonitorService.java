/** Stand-in for the framework's monitoring service (stubs/, not the real framework): pv records each call in the log. */
package com.dianping.monitor;

import android.util.Log;

public class MonitorService {
    public void pv(long time, String command, int network, int tunnel, int code, int requestBytes,
                   int responseBytes, int responseTime) {
        Log.i("MonitorService", "pv time=" + time + " command=" + command + " network=" + network
                + " tunnel=" + tunnel + " code=" + code + " requestBytes=" + requestBytes
                + " responseBytes=" + responseBytes + " responseTime=" + responseTime);
    }
}
