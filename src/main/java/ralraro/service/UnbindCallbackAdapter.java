/*
 * Adapts a bind-style channel callback so that the channel's unbind result, passed to the
 * superclass's initial result holder, reaches the caller's unbind listener.
 */
package ralraro.service;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.ipc.callback.BindCallback;
import com.tencent.wns.ipc.data.BindArgs;
import com.tencent.wns.ipc.data.BindResult;
import com.tencent.wns.ipc.data.IpcResult;

/** Passes the unbind result on to WnsUnbindCallback.onUnbindFinished(); unbind is not retried. */
class UnbindCallbackAdapter extends BindCallback {

    final IWnsCallback.WnsUnbindCallback callback;

    UnbindCallbackAdapter(WnsServiceImpl service, BindResult result, BindArgs request, IWnsCallback.WnsUnbindCallback callback) {
        super(result);
        this.callback = callback;
    }

    @Override
    public void onResult(IpcResult unbindResult) {
        // The cast needs a BindResult from the channel; any other IpcResult subtype throws
        // ClassCastException here.
        callback.onUnbindFinished((BindResult) unbindResult);
    }
}
