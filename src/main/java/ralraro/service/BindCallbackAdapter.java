/*
 * Passes the IPC bind result to the caller's WnsBindCallback. When the sub code is non-zero and
 * WnsError.canRetry accepts it, the same BindArgs is dispatched again through a BindRetryCallback
 * instead of being reported.
 */
package ralraro.service;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.ipc.callback.BindCallback;
import com.tencent.wns.ipc.data.BindArgs;
import com.tencent.wns.ipc.data.BindResult;
import com.tencent.wns.ipc.data.IpcResult;

/** Passes the bind result on to WnsBindCallback.onBindFinished(),
 * retrying the bind first when the error allows a retry. */
class BindCallbackAdapter extends BindCallback {

    final WnsServiceImpl service;
    final BindArgs request;
    final IWnsCallback.WnsBindCallback callback;

    BindCallbackAdapter(WnsServiceImpl service, BindResult result, BindArgs request, IWnsCallback.WnsBindCallback callback) {
        super(result);
        this.service = service;
        this.request = request;
        this.callback = callback;
    }

    public void onBindResult(BindResult result) {
        // A zero sub code is forwarded as is. Only non-zero retryable codes trigger a new
        // dispatch, and the retry gets a fresh BindResult.
        if (result.getWnsSubCode() != 0 && WnsError.canRetry(result.getWnsSubCode())) {
            service.dispatch(request, new BindRetryCallback(this, new BindResult()));
        } else {
            callback.onBindFinished(result);
        }
    }

    @Override
    public void onResult(IpcResult bindResult) {
        // The IPC layer is expected to deliver a BindResult here; onBindResult decides whether to
        // forward or retry.
        onBindResult((BindResult) bindResult);
    }

}
