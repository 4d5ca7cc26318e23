/** Stand-in for the channel SDK's internal client interface: transfers on behalf of a user (stubs/, not the real SDK). */
package com.tencent.wns.client.inte;

public interface InternalWnsService extends WnsService {

    int sendRequest(String uid, String cmd, int timeoutMills, byte[] buffer, byte[] pushBuffer,
                    IWnsCallback.WnsTransferCallback callback);
}
