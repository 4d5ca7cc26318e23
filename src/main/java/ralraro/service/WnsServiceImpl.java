/*
 * Implements the public WnsService API on top of WnsClientBase. Each call checks its arguments,
 * builds the matching IPC object (Client, BindArgs, TransferRequest, ReportLogArgs or ResetArgs)
 * and hands it to dispatch, wrapping any given callback in an adapter. Bind, unbind and
 * sendRequest refuse quick-verification mode. On invalid arguments they report a failure through
 * the callback, or throw IllegalArgumentException when there is none. initAndStartWns applies
 * client settings and starts the service only in the main process.
 */
package ralraro.service;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.base.Global;
import com.tencent.base.util.ProcessUtils;
import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.inte.WnsAppInfo;
import com.tencent.wns.client.inte.WnsAsyncHttpRequest;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.data.Client;
import com.tencent.wns.ipc.data.BindArgs;
import com.tencent.wns.ipc.data.BindResult;
import com.tencent.wns.ipc.data.ReportLogArgs;
import com.tencent.wns.ipc.data.ResetArgs;
import com.tencent.wns.ipc.data.TransferRequest;
import com.tencent.wns.ipc.data.TransferResult;

import ralraro.http.HttpFactory;
import ralraro.log.WnsLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.conn.scheme.SocketFactory;

public class WnsServiceImpl extends WnsClientBase implements WnsService {

    public WnsServiceImpl() {
    }

    @Override
    public void setStatusCallback(WnsService.WnsSDKStatusListener callback) {
        // A null listener is ignored. Each non-null listener is added as another observer, so
        // calling this twice registers two.
        if (callback != null) {
            addObserver(new StatusObserver(this, callback));
        }
    }

    @Override
    public void setDebugIp(String ip, int port) {
        // A null ip passes this check. The port must lie in 0..65535, and the ip may be at most
        // 256 characters.
        if ((ip != null && ip.length() > 256) || port < 0 || port > 65535) {
            throw new IllegalArgumentException("host  or port is illegal , host = " + ip + ", port=" + port);
        }

        String debugServer = null;
        // An empty or null ip gives a null debug server. Otherwise, for example, ip "h" and port
        // 8080 give "h:8080".
        if (!TextUtils.isEmpty(ip)) {
            debugServer = ip + ":" + port;
        }
        WnsClientLog.i("WnsClient", "Set Debug Server => " + debugServer);
        setDebugServer(debugServer);
        // The value always reaches setDebugServer, but it is stored under the wns.debug.ip config
        // key only while debug is enabled.
        if (isDebugEnabled()) {
            putConfig("wns.debug.ip", debugServer);
        }
    }

    @Override
    public void initAndStartWns(Application application, WnsAppInfo appInfo) {
        // Global.init runs in every process; the rest of the setup runs only in the main process.
        Global.init(application);

        if (ProcessUtils.isMainProcess(application)) {

            // 注册用户化生命周期回调监听器
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Setting lifecycleObserved makes setBackgroundMode ignore its calls from then on.
                // Activity lifecycle callbacks need API level 14 or later.
                lifecycleObserved = true;
                application.registerActivityLifecycleCallbacks(new LifecycleObserver(this));
            }

            // validateClient inside this call can throw, in which case the debug server is not set
            // and the service is not started.
            initWnsWithAppInfo(appInfo.getAppId(), appInfo.getAppVersion(), appInfo.getChannelId(), appInfo.isQuickVerification(), appInfo.getWhichDns());
            setDebugIp(appInfo.getDebugIp(), appInfo.getPort());
            startWnsService();
        }
    }

    @Override
    public void initWnsWithAppInfo(int appId, String appVersion, String channelId,
                                   boolean isQuickVerification) {
        // Defaults whichDns to 0.
        initWnsWithAppInfo(appId, appVersion, channelId, isQuickVerification, 0);
    }

    @Override
    public void initWnsWithAppInfo(int appId, String appVersion, String channelId,
                                   boolean isQuickVerification, int whichDns) {
        WnsLog.info("WnsClient", "appid=" + appId + ",appVersion=" + appVersion + ",channelId=" + channelId + ",isQuickVerification=" + isQuickVerification + ",whichDns=" + whichDns);
        // The protocol is fixed at 7 for every client built here.
        final int cmProtocol = 7;
        Client params = new Client();
        params.setAppId(appId);
        params.setVersion(appVersion);
        params.setChannelId(channelId);
        params.setProtocol(cmProtocol);
        params.setQuickVerification(isQuickVerification);
        params.setWhichDns(whichDns);
        // Validation runs before applyClient, so an overlong channel id or version throws and
        // nothing is applied.
        validateClient(params);
        applyClient(params);
    }

    @Override
    public void startWnsService() {
        startService();
    }

    @Override
    public void stopWnsService() {
        stopService();
    }

    @Override
    public void reportDebugLog(String remark, long timeStamp, HashMap dic) {
        // A null remark passes. A remark over 256 characters throws before anything is dispatched.
        if (remark != null && remark.length() > 256) {
            throw new IllegalArgumentException("arg detail is illegal, detail=" + remark);
        }

        // One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
        final long oneDayMillsec = 24 * 3600 * 1000;

        ReportLogArgs req = new ReportLogArgs();
        req.setEndTime(timeStamp);
        req.setExtra(dic);
        // The report covers the day that ends at timeStamp. For example, timeStamp 100,000,000
        // gives a window from 13,600,000 to 100,000,000.
        req.setStartTime(timeStamp - oneDayMillsec);

        // No callback is attached, so the caller gets no result for the report.
        dispatch(req, null);
    }

    @Override
    public void enableDebugMode(boolean enable) {
    }

    @Override
    public URL getWnsHttpUrl(String url) throws MalformedURLException {
        return HttpFactory.buildHttpUrl(url);
    }

    @Override
    public SocketFactory getWnsSocketFactory() {
        return HttpFactory.createSocketFactory();
    }

    @Override
    public WnsAsyncHttpRequest createWnsAsyncHttpRequest(int requestType, String url) throws MalformedURLException {
        return HttpFactory.createRequest(requestType, url);
    }

    @Override
    public void bind(String uid, IWnsCallback.WnsBindCallback callback) {
        // Checks run in order: quick-verification mode first (sub code 901), then the uid, which
        // must be non-empty and at most 256 characters (sub code 536). A failure reaches the
        // callback synchronously on the calling thread, or throws when the callback is null.
        int quickVerErrSubCode = 901;
        int paramIllegalErrSubCode = 536;
        if (getClientConfig().isQuickVerification()) // quick verify client does not support this operation
        {
            if (callback != null) {
                BindResult res = new BindResult();
                res.setWnsSubCode(quickVerErrSubCode);
                res.setErrMsg(WnsError.getErrorMessage(res.getWnsSubCode()));
                callback.onBindFinished(res);
            } else {
                throw new IllegalArgumentException(
                        "quick verification mode does not support the operation[bind]");
            }
        } else if (TextUtils.isEmpty(uid) || uid.length() > 256) {

            if (callback != null) {
                BindResult res = new BindResult();
                res.setWnsSubCode(paramIllegalErrSubCode);
                res.setErrMsg(WnsError.getErrorMessage(res.getWnsSubCode()));
                callback.onBindFinished(res);

            } else {
                throw new IllegalArgumentException("args illegal, uid=" + uid);
            }
        } else {
            BindArgs req = new BindArgs();
            req.setBind(true);
            req.setUid(uid);
            // Without a callback the bind is dispatched with no adapter. With one,
            // BindCallbackAdapter may retry the same BindArgs before reporting.
            dispatch(req, callback == null ? null : new BindCallbackAdapter(this, new BindResult(), req, callback));
        }
    }

    @Override
    public void unbind(String uid, IWnsCallback.WnsUnbindCallback callback) {
        // Uses the same checks as bind, except that an empty or null uid is accepted and only a
        // uid over 256 characters is rejected. Failures arrive as a BindResult at
        // onUnbindFinished.
        int quickVerErrSubCode = 901;
        int paramIllegalErrSubCode = 536;
        if (getClientConfig().isQuickVerification()) // quick verify client does not support this operation
        {
            if (callback != null) {
                BindResult res = new BindResult();
                res.setWnsSubCode(quickVerErrSubCode);
                res.setErrMsg(WnsError.getErrorMessage(res.getWnsSubCode()));
                callback.onUnbindFinished(res);
            } else {
                throw new IllegalArgumentException(
                        "quick verification mode does not support the operation[unbind]");
            }
        } else if (!TextUtils.isEmpty(uid) && uid.length() > 256) {
            if (callback != null) {
                BindResult res = new BindResult();
                res.setWnsSubCode(paramIllegalErrSubCode);
                res.setErrMsg(WnsError.getErrorMessage(res.getWnsSubCode()));
                callback.onUnbindFinished(res);
            } else {
                throw new IllegalArgumentException("args illegal, uid=" + uid);
            }
        } else {
            BindArgs req = new BindArgs();
            req.setBind(false);
            req.setUid(uid);
            // Unbinding is a BindArgs with bind set to false, and its result goes to
            // UnbindCallbackAdapter.
            dispatch(req, callback == null ? null
                    : new UnbindCallbackAdapter(this, new BindResult(), req, callback));
        }
    }


    @Override
    public long getWid() {
        return super.getWid();
    }

    private void validateClient(Client client) {
        // A null channel id or version passes; only non-null values over 256 characters are
        // rejected.
        if (client == null) {
            throw new NullPointerException("Client is null");
        }
        if (client.getChannelId() != null && client.getChannelId().length() > 256) {
            throw new IllegalArgumentException("app channelId len > 256 bytes");
        }
        if (client.getVersion() != null && client.getVersion().length() > 256) {
            throw new IllegalArgumentException("app version len > 256 bytes");
        }
    }

    @Override
    public void reset() {
        ResetArgs req = new ResetArgs();
        // A forced reset with no callback, so the caller learns nothing about its outcome.
        req.setForce(true);
        dispatch(req, null);
    }

    @Override
    public int sendRequest(String cmd, int timeout, byte[] buff, IWnsCallback.WnsTransferCallback callback) {
        SendCallbackAdapter adapter = null;
        // Stays -1 unless the request is actually dispatched, so the caller sees -1 when it was
        // refused or reported as failed.
        int req = -1;
        int errSubCode = 536;

        // In quick-verification mode the callback gets a TransferResult with sub code 901, or the
        // call throws when there is no callback.
        if (getClientConfig().isQuickVerification()) // quick verify client does not support this operation
        {
            if (callback != null) {
                TransferResult res = new TransferResult();
                res.setWnsSubCode(901);
                res.setErrMsg(WnsError.getErrorMessage(res.getWnsSubCode()));
                callback.onTransferFinished(res);
            } else {
                throw new IllegalArgumentException(
                        "quick verification mode does not support the operation" +
                                ", cmd=" + cmd +
                                ",timeout=" + timeout +
                                ",buff.len=" + (buff == null ? null : buff.length));
            }
        } else {
            // Rejected inputs: an empty cmd, a cmd starting with wnscloud or wnstest after
            // trimming, a cmd over 256 characters, a negative timeout, or a buffer over 524,288
            // bytes (512 * 1024). A null buffer and a zero timeout pass.
            if (TextUtils.isEmpty(cmd)
                    || cmd.trim().startsWith("wnscloud")
                    || cmd.trim().startsWith("wnstest") || cmd.length() > 256
                    || timeout < 0 ||
                    (buff != null && buff.length > 512 * 1024)) {

                if (callback != null) {
                    TransferResult res = new TransferResult();
                    res.setWnsSubCode(errSubCode);
                    res.setErrMsg(WnsError.getErrorMessage(res.getWnsSubCode()));
                    callback.onTransferFinished(res);
                } else {
                    throw new IllegalArgumentException("args illegal, cmd=" + cmd + ",timeout=" + timeout + ",buff.len=" + (buff == null ? null : buff.length));
                }
            } else {
                TransferRequest request = new TransferRequest();
                request.setCmd(cmd);
                request.setTimeout(timeout);
                request.setBusiBuffer(buff);
                adapter = callback == null ? null : new SendCallbackAdapter(this, callback);
                // The id returned by dispatch is the one cancelRequest takes.
                req = dispatch(request, adapter);
            }
        }
        return req;

    }

    @Override
    public void cancelRequest(int requestId) {
        removeRequest(requestId);
    }

    @Override
    public String getStatus() {
        return super.getStatus();
    }

    @Override
    public void setBackgroundMode(boolean isBackground) {
        // Ignored once initAndStartWns has registered activity lifecycle callbacks. Before that,
        // or below API level 14, the mode is applied directly.
        if (!lifecycleObserved) {
            applyBackgroundMode(isBackground);
        }
    }

    @Override
    public int getWnsServicePid() {
        return queryPid();
    }


    /**
     * Maps connection states 0, 1 and 2 to Disconnected, Connecting and Connected. Any other value
     * falls back to Disconnected.
     */
    final WnsService.WnsSDKStatus toSdkStatus(int status) {
        final int disconnected = 0, connecting = 1, connected = 2;
        switch (status) {
            case disconnected:
                return WnsService.WnsSDKStatus.Disconnected;
            case connecting:
                return WnsService.WnsSDKStatus.Connecting;
            case connected:
                return WnsService.WnsSDKStatus.Connected;
        }
        return WnsService.WnsSDKStatus.Disconnected;
    }
}
