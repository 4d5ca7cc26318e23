/*
 * Extends WnsServiceImpl with a sendRequest that also carries a uid and a push buffer. The shorter
 * inherited overload is disabled by throwing UnsupportedOperationException.
 */
package ralraro.service;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.inte.InternalWnsService;
import com.tencent.wns.ipc.data.TransferRequest;

public class InternalServiceImpl extends WnsServiceImpl implements InternalWnsService {

    public InternalServiceImpl() {
        super();
    }

    @Override
    public int sendRequest(String cmd, int timeoutMills, byte[] buffer,
                           IWnsCallback.WnsTransferCallback callback) {

        throw new UnsupportedOperationException("please use " +
                "sendRequest(" +
                "String uid, String cmd, int timeout_ms, byte[] buff, byte[] pushBuffer, WnsTransferCallback callback" +
                ") instead");
    }

    @Override
    public int sendRequest(String uid, String cmd, int timeoutMills,
                           byte[] buffer, byte[] pushBuffer, IWnsCallback.WnsTransferCallback callback) {

        // Unlike WnsServiceImpl.sendRequest, no quick-verification or argument checks run here.
        // The request goes straight to dispatch and its return value is passed back; a null
        // callback dispatches with no adapter.
        TransferRequest req = new TransferRequest();
        req.setUid(uid);
        req.setCmd(cmd);
        req.setTimeout(timeoutMills);
        req.setBusiBuffer(buffer);
        req.setPushBuffer(pushBuffer);
        return dispatch(req, callback == null ? null : new RequestCallbackAdapter(this, callback));
    }

}
