/** Stand-in for the channel SDK's bind/unbind callback: the channel fills getResult() and hands it to onResult (stubs/, not the real SDK). */
package com.tencent.wns.ipc.callback;

import com.tencent.wns.ipc.data.BindResult;
import com.tencent.wns.ipc.data.IpcResult;

public abstract class BindCallback {

    private final BindResult result;

    public BindCallback(BindResult result) {
        this.result = result;
    }

    public BindResult getResult() {
        return result;
    }

    public abstract void onResult(IpcResult result);
}
