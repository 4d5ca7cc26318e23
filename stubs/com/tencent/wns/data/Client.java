/** Stand-in for the channel SDK's client settings (app id, version, channel, protocol, verification, DNS) (stubs/, not the real SDK). */
package com.tencent.wns.data;

public class Client {

    private String version;
    private String channelId;
    private boolean quickVerification;

    public void setAppId(int appId) {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setProtocol(int protocol) {
    }

    public boolean isQuickVerification() {
        return quickVerification;
    }

    public void setQuickVerification(boolean quickVerification) {
        this.quickVerification = quickVerification;
    }

    public void setWhichDns(int whichDns) {
    }
}
