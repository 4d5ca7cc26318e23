/** Stand-in for the channel SDK's public client interface (stubs/, not the real SDK). */
package com.tencent.wns.client.inte;

import android.app.Application;

import org.apache.http.conn.scheme.SocketFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public interface WnsService {

    enum WnsSDKStatus {
        Disconnected, Connecting, Connected
    }

    interface WnsSDKStatusListener {
        void onStatusChanged(WnsSDKStatus status);
    }

    void setStatusCallback(WnsSDKStatusListener callback);

    void setDebugIp(String ip, int port);

    void initAndStartWns(Application application, WnsAppInfo appInfo);

    void initWnsWithAppInfo(int appId, String appVersion, String channelId, boolean isQuickVerification);

    void initWnsWithAppInfo(int appId, String appVersion, String channelId, boolean isQuickVerification, int whichDns);

    void startWnsService();

    void stopWnsService();

    void reportDebugLog(String remark, long timeStamp, HashMap dic);

    void enableDebugMode(boolean enable);

    URL getWnsHttpUrl(String url) throws MalformedURLException;

    SocketFactory getWnsSocketFactory();

    WnsAsyncHttpRequest createWnsAsyncHttpRequest(int requestType, String url) throws MalformedURLException;

    void bind(String uid, IWnsCallback.WnsBindCallback callback);

    void unbind(String uid, IWnsCallback.WnsUnbindCallback callback);

    long getWid();

    void reset();

    /** Returns the request id (-1 when the request was refused). */
    int sendRequest(String cmd, int timeout, byte[] buff, IWnsCallback.WnsTransferCallback callback);

    void cancelRequest(int requestId);

    String getStatus();

    void setBackgroundMode(boolean isBackground);

    int getWnsServicePid();
}
