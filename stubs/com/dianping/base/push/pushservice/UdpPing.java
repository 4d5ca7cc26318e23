/** Stand-in for the push client's UDP reachability probe: no probe is sent, the last call is recorded (stubs/, not the real framework). */
package com.dianping.base.push.pushservice;

import com.dianping.monitor.MonitorService;

public class UdpPing {

    public static long interval;
    public static MonitorService monitor;

    /** The real probe pings every intervalMs and reports to monitor; this stand-in only records them. */
    public static void ping(long intervalMs, MonitorService monitorService) {
        interval = intervalMs;
        monitor = monitorService;
    }
}
