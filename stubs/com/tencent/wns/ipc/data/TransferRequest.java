/**
 * Stand-in for the channel SDK's transfer request (stubs/, not the real SDK): command "host/cgi",
 * timeout in ms and business buffer (an HTTP request); uid and push buffer are taken, unused.
 */
package com.tencent.wns.ipc.data;

public class TransferRequest {

    private String cmd;
    private int timeout;
    private byte[] busiBuffer;

    public void setUid(String uid) {
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public byte[] getBusiBuffer() {
        return busiBuffer;
    }

    public void setBusiBuffer(byte[] busiBuffer) {
        this.busiBuffer = busiBuffer;
    }

    public void setPushBuffer(byte[] pushBuffer) {
    }
}
