/** Stand-in for the channel SDK's reset request (stubs/, not the real SDK). */
package com.tencent.wns.ipc.data;

public class ResetArgs {

    private boolean force;

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
