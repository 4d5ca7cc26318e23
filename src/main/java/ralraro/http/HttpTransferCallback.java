/*
 * Hands a transfer result back to the waiting HttpUrlConnection. It stores the result on the
 * connection, turns it into response bytes and passes them to onResponseData, then wakes a thread
 * blocked on the connection's lock.
 */
package ralraro.http;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.ipc.data.TransferResult;

/** 接收来自wns的数据 */
class HttpTransferCallback implements IWnsCallback.WnsTransferCallback {

    final HttpUrlConnection connection;
    final String cmd;

    HttpTransferCallback(HttpUrlConnection connection, String cmd) {
        this.connection = connection;
        this.cmd = cmd;
    }

    @Override
    public void onTransferFinished(IWnsResult.IWnsTransferResult result) {
        try {
            connection.result = result;
            int wnsCode = result.getWnsCode();

            WnsClientLog.i(
                    "WnsHttpUrlConnection",
                    "***   WNS_HTTP Response  cmd=" + cmd + " wnsCode:" + wnsCode
                            + " bizCode:" + result.getBizCode()
                            + " msg:" + result.getErrMsg() + "   ***");

            byte[] bizBuffer;
            // A zero wnsCode means the business buffer is the response. Any other code sets HTTP
            // code 503 on the result and uses the connection's generated error response instead.
            if (wnsCode == 0) {
                bizBuffer = result.getBusiBuffer();
            } else {
                ((TransferResult) connection.result).setHttpCode(503);
                String errRsp = connection.buildErrorResponse(wnsCode);
                bizBuffer = errRsp.getBytes();
            }

            connection.onResponseData(bizBuffer);
        } finally {
            // This runs in finally, so a thread waiting on connection.lock is woken even when
            // building the response throws. notify wakes one waiter.
            WnsClientLog.v("WnsHttpUrlConnection", "releasing lock begin...");
            synchronized (connection.lock) {
                connection.lock.notify();
            }
            WnsClientLog.v("WnsHttpUrlConnection", "releasing lock end...");
        }
    }
}
