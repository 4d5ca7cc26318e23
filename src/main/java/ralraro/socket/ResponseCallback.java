/*
 * Receives the transfer result for a WnsHttpSocket request and fills that socket's
 * ResponseInputStream. It writes either the business response or a generated HTTP error response,
 * which releases the blocked reader.
 */
package ralraro.socket;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.log.WnsClientLog;

import ralraro.log.WnsLog;

/** 接收来自wns的数据 */
class ResponseCallback implements IWnsCallback.WnsTransferCallback {

    final WnsHttpSocket.RequestOutputStream owner;

    ResponseCallback(WnsHttpSocket.RequestOutputStream owner) {
        this.owner = owner;
    }

    @Override
    public void onTransferFinished(IWnsResult.IWnsTransferResult result) {
        int wnsCode = result.getWnsCode();
        WnsClientLog.i(
                "WnsSocket", "***   WNS_HTTP Response  cmd="
                        + owner.socket.cmd + " wnsCode:" + wnsCode
                        + " bizCode:" + result.getBizCode() + " msg:"
                        + result.getErrMsg() + "   ***"
        );
        byte[] bizBuffer = result.getBusiBuffer();
        //业务buff为零长度也算错误了
        if (wnsCode == 0 && (bizBuffer == null || bizBuffer.length == 0)) {
            // A success code with a null or empty business buffer is turned into error 601, so the
            // reader gets an error response rather than an empty stream.
            WnsLog.error("WnsSocket", "wns rsp bizbuf is empty, so reset resultCode = 601");
            wnsCode = 601;
        }
        if (wnsCode == 0) {
            owner.socket.responseStream.setData(bizBuffer);
        } else {
            // Any non-zero code, including that 601, becomes a 503 response whose wns-http-result
            // header carries the code.
            String errRsp = owner.socket.buildErrorResponse(wnsCode);
            owner.socket.responseStream.setData(errRsp.getBytes());
        }

    }
}
