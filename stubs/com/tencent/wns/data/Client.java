/** Stand-in for the channel SDK's client settings (app id, version, channel, protocol, verification, DNS) (stubs/, not the real SDK). */
package com.tencent.wns.data;

public class Client {

    private int appId;
    private String version;
    private String channelId;
    private int protocol;
    private boolean quickVerification;
    private int whichDns;

    public void setAppId(int appId) {
        this.appId = appId;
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
        this.protocol = protocol;
    }

    public boolean isQuickVerification() {
        return quickVerification;
    }

    public void setQuickVerification(boolean quickVerification) {
        this.quickVerification = quickVerification;
    }

    public void setWhichDns(int whichDns) {
        this.whichDns = whichDns;
    }
}
