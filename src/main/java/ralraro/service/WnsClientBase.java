package ralraro.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tencent.base.Global;
import com.tencent.wns.client.WnsChannel;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.data.Client;
import com.tencent.wns.ipc.callback.BindCallback;
import com.tencent.wns.ipc.callback.TransferCallback;
import com.tencent.wns.ipc.data.BindArgs;
import com.tencent.wns.ipc.data.BindResult;
import com.tencent.wns.ipc.data.IpcResult;
import com.tencent.wns.ipc.data.ReportLogArgs;
import com.tencent.wns.ipc.data.ResetArgs;
import com.tencent.wns.ipc.data.TransferRequest;
import com.tencent.wns.ipc.data.TransferResult;

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ralraro.http.HttpFactory;

/**
 * Keeps the client settings and hands each request to the channel service, routing each result
 * to its callback by request id. Status changes of the service go to the observers as an Integer
 * (0 disconnected, 1 connecting, 2 connected). Results and status changes arrive on the
 * service's threads, not on the main looper.
 */
public class WnsClientBase extends Observable {

    private static final String[] STATUS_NAMES = {"Disconnected", "Connecting", "Connected"};

    /** True once activity lifecycle callbacks drive the background mode. */
    protected boolean lifecycleObserved;

    private final WnsChannel channel = WnsChannel.get();
    private final AtomicInteger nextRequestId = new AtomicInteger(1);
    /** Callbacks of the requests still waiting for a result, by request id. */
    private final Map<Integer, Object> pending = new ConcurrentHashMap<Integer, Object>();
    private Client client = new Client();

    public WnsClientBase() {
        channel.addStatusListener(new WnsChannel.StatusListener() {
            @Override
            public void onStatusChanged(int status) {
                setChanged();
                notifyObservers(status);
            }
        });
        // HTTP over the channel (URLs, socket factories) goes through the client made last.
        if (this instanceof WnsService) {
            HttpFactory.setService((WnsService) this);
        }
    }

    protected void applyClient(Client client) {
        this.client = client;
    }

    protected Client getClientConfig() {
        return client;
    }

    /** "host:port" the service sends to instead of its own server; null clears it. */
    protected void setDebugServer(String debugServer) {
        channel.setDebugServer(debugServer);
    }

    /** True when the application given to Global.init is debuggable. */
    protected boolean isDebugEnabled() {
        Context context = Global.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    protected void putConfig(String key, String value) {
        channel.putConfig(key, value);
    }

    protected void startService() {
        channel.start();
    }

    protected void stopService() {
        channel.stop();
    }

    private int register(Object callback) {
        int id = nextRequestId.getAndIncrement();
        if (callback != null) {
            pending.put(id, callback);
        }
        return id;
    }

    protected int dispatch(TransferRequest request, TransferCallback callback) {
        final int id = register(callback);
        channel.transfer(request, new TransferCallback() {
            @Override
            public void onTransferResult(TransferRequest req, TransferResult res) {
                TransferCallback cb = (TransferCallback) pending.remove(id);
                if (cb != null) {
                    cb.onTransferResult(req, res);
                }
            }
        });
        return id;
    }

    protected int dispatch(BindArgs request, BindCallback callback) {
        final int id = register(callback);
        channel.bind(request, new BindCallback(callback == null ? new BindResult() : callback.getResult()) {
            @Override
            public void onResult(IpcResult res) {
                BindCallback cb = (BindCallback) pending.remove(id);
                if (cb != null) {
                    cb.onResult(res);
                }
            }
        });
        return id;
    }

    /** A log report has no result. */
    protected int dispatch(ReportLogArgs request, Void noCallback) {
        channel.reportLog(request);
        return register(null);
    }

    /** A reset has no result. */
    protected int dispatch(ResetArgs request, Void noCallback) {
        channel.reset(request);
        return register(null);
    }

    /** The request's callback is dropped: its result, if any comes, goes nowhere. */
    protected void removeRequest(int requestId) {
        pending.remove(requestId);
    }

    protected long getWid() {
        return channel.getWid();
    }

    protected String getStatus() {
        return STATUS_NAMES[channel.getStatus()];
    }

    protected void applyBackgroundMode(boolean isBackground) {
        channel.setBackground(isBackground);
    }

    protected int queryPid() {
        return channel.getPid();
    }
}
