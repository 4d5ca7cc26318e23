/**
 * Stand-in for the channel SDK's transfer result (stubs/, not the real SDK): the sub code is the
 * WNS code (0 = success), the business buffer is the server's raw HTTP answer and the biz code its
 * HTTP status.
 */
package com.tencent.wns.ipc.data;

import com.tencent.wns.client.inte.IWnsResult;

public class TransferResult extends IpcResult implements IWnsResult.IWnsTransferResult {

    private int bizCode;
    private byte[] busiBuffer;

    @Override
    public int getWnsCode() {
        return getWnsSubCode();
    }

    @Override
    public int getBizCode() {
        return bizCode;
    }

    public void setBizCode(int bizCode) {
        this.bizCode = bizCode;
    }

    public void setHttpCode(int httpCode) {
    }

    @Override
    public byte[] getBusiBuffer() {
        return busiBuffer;
    }

    public void setBusiBuffer(byte[] busiBuffer) {
        this.busiBuffer = busiBuffer;
    }
}
