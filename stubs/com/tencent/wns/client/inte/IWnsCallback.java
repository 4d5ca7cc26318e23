/** Stand-in for the channel SDK's callback interfaces (stubs/, not the real SDK). */
package com.tencent.wns.client.inte;

import com.tencent.wns.ipc.data.BindResult;

public interface IWnsCallback {

    interface WnsTransferCallback {
        void onTransferFinished(IWnsResult.IWnsTransferResult result);
    }

    interface WnsBindCallback {
        void onBindFinished(BindResult result);
    }

    interface WnsUnbindCallback {
        void onUnbindFinished(BindResult result);
    }
}
