/** Stand-in for the channel SDK's transfer callback (stubs/, not the real SDK). */
package com.tencent.wns.ipc.callback;

import com.tencent.wns.ipc.data.TransferRequest;
import com.tencent.wns.ipc.data.TransferResult;

public abstract class TransferCallback {

    public TransferCallback() {
    }

    public abstract void onTransferResult(TransferRequest request, TransferResult result);
}
