/** Stand-in for the channel SDK's bind/unbind request: bind (true) or unbind (false) the user id (stubs/, not the real SDK). */
package com.tencent.wns.ipc.data;

public class BindArgs {

    private boolean bind;
    private String uid;

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
