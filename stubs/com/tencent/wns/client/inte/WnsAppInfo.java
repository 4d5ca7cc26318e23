/** Stand-in for the channel SDK's app settings handed to initAndStartWns (stubs/, not the real SDK). */
package com.tencent.wns.client.inte;

public class WnsAppInfo {

    private int appId;
    private String appVersion;
    private String channelId;
    private boolean quickVerification;
    private int whichDns;
    private String debugIp;
    private int port;

    public int getAppId() {
        return appId;
    }

    public WnsAppInfo setAppId(int appId) {
        this.appId = appId;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public WnsAppInfo setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public WnsAppInfo setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public boolean isQuickVerification() {
        return quickVerification;
    }

    public int getWhichDns() {
        return whichDns;
    }

    public String getDebugIp() {
        return debugIp;
    }

    public int getPort() {
        return port;
    }
}
