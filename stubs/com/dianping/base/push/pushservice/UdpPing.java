/** Stand-in for the push client's UDP reachability probe: no probe is sent (stubs/, not the real framework). */
package com.dianping.base.push.pushservice;

import com.dianping.monitor.MonitorService;

public class UdpPing {

    /** The real probe pings every intervalMs and reports to monitor; this stand-in sends nothing. */
    public static void ping(long intervalMs, MonitorService monitor) {
    }
}
