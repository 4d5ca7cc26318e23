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

    public WnsAppInfo setQuickVerification(boolean quickVerification) {
        this.quickVerification = quickVerification;
        return this;
    }

    public int getWhichDns() {
        return whichDns;
    }

    public WnsAppInfo setWhichDns(int whichDns) {
        this.whichDns = whichDns;
        return this;
    }

    public String getDebugIp() {
        return debugIp;
    }

    public int getPort() {
        return port;
    }

    /** The debug server (ip null or empty: none). */
    public WnsAppInfo setDebugServer(String ip, int port) {
        this.debugIp = ip;
        this.port = port;
        return this;
    }
}
