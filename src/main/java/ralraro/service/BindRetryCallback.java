package ralraro.service;

import com.tencent.wns.ipc.callback.BindCallback;
import com.tencent.wns.ipc.data.BindResult;
import com.tencent.wns.ipc.data.IpcResult;

/** Result of the one bind retry: goes to the bind callback whatever its code (no further retry). */
class BindRetryCallback extends BindCallback {

    final BindCallbackAdapter adapter;

    BindRetryCallback(BindCallbackAdapter adapter, BindResult result) {
        super(result);
        this.adapter = adapter;
    }

    @Override
    public void onResult(IpcResult bindResult) {
        adapter.callback.onBindFinished((BindResult) bindResult);
    }
}
