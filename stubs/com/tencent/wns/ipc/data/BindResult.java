/** Stand-in for the channel SDK's bind/unbind result: code, message, the user id and the channel's wid (stubs/, not the real SDK). */
package com.tencent.wns.ipc.data;

public class BindResult extends IpcResult {

    private String uid;
    private long wid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getWid() {
        return wid;
    }

    public void setWid(long wid) {
        this.wid = wid;
    }
}
