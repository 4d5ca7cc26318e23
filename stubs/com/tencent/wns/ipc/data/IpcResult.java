/** Stand-in for the channel SDK's common result of a call to the channel service: sub code (0 = success) and message (stubs/, not the real SDK). */
package com.tencent.wns.ipc.data;

public class IpcResult {

    private int wnsSubCode;
    private String errMsg;

    public int getWnsSubCode() {
        return wnsSubCode;
    }

    public void setWnsSubCode(int wnsSubCode) {
        this.wnsSubCode = wnsSubCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
