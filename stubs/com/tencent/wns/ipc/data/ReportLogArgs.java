/** Stand-in for the channel SDK's log report request: the time window of the logs and extra fields (stubs/, not the real SDK). */
package com.tencent.wns.ipc.data;

import java.util.HashMap;

public class ReportLogArgs {

    private long startTime;
    private long endTime;
    private HashMap extra;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public HashMap getExtra() {
        return extra;
    }

    public void setExtra(HashMap extra) {
        this.extra = extra;
    }
}
