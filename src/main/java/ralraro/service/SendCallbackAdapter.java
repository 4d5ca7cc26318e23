/*
 * Wraps a WnsTransferCallback as the TransferCallback that WnsServiceImpl.sendRequest gives to
 * dispatch.
 */
package ralraro.service;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.ipc.callback.TransferCallback;
import com.tencent.wns.ipc.data.TransferRequest;
import com.tencent.wns.ipc.data.TransferResult;

/**
 * Passes the result of a sendRequest call on to
 * WnsTransferCallback.onTransferFinished().
 */
class SendCallbackAdapter extends TransferCallback {

    final WnsServiceImpl service;
    final IWnsCallback.WnsTransferCallback callback;

    SendCallbackAdapter(WnsServiceImpl service, IWnsCallback.WnsTransferCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onTransferResult(TransferRequest req, TransferResult resp) {
        // Forwards the response unchanged and ignores the request it belongs to.
        callback.onTransferFinished(resp);
    }

}
