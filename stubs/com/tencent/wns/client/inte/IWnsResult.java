/** Stand-in for the channel SDK's result interfaces (stubs/, not the real SDK). */
package com.tencent.wns.client.inte;

public interface IWnsResult {

    interface IWnsTransferResult {
        /** 0 = carried; otherwise a WnsError code. */
        int getWnsCode();

        /** The HTTP status of the answer the server gave. */
        int getBizCode();

        String getErrMsg();

        /** The server's raw answer. */
        byte[] getBusiBuffer();
    }
}
