/**
 * Stand-in for the channel service (stubs/, not the real SDK), one per process. A transfer's
 * command is "host/cgi" and its buffer an HTTP request: the request goes over a plain socket to
 * the debug server when one is set, else to the server setting (setServer("127.0.0.1:34567") or
 * system property wns.server), else to the command's host (port 80), with "Connection: close";
 * the raw HTTP answer comes back as the business buffer and its status as the biz code. Bind and
 * unbind answer with success, the user id and the channel's wid. Requests fail with
 * SERVICE_NOT_STARTED until start(). Every callback and status change runs on the channel's own
 * threads, never on the main looper.
 */
package com.tencent.wns.client;

import android.os.Process;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.ipc.callback.BindCallback;
import com.tencent.wns.ipc.callback.TransferCallback;
import com.tencent.wns.ipc.data.BindArgs;
import com.tencent.wns.ipc.data.BindResult;
import com.tencent.wns.ipc.data.ReportLogArgs;
import com.tencent.wns.ipc.data.ResetArgs;
import com.tencent.wns.ipc.data.TransferRequest;
import com.tencent.wns.ipc.data.TransferResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class WnsChannel {

    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    public interface StatusListener {
        void onStatusChanged(int status);
    }

    private static final String TAG = "WnsChannel";
    private static volatile String server = System.getProperty("wns.server");

    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "wns-channel");
            t.setDaemon(true);
            return t;
        }
    };
    private static final WnsChannel INSTANCE = new WnsChannel();

    /** Status changes, bind, reset and log reports, in order. */
    private final ExecutorService service = Executors.newSingleThreadExecutor(DAEMON);
    /** Transfers, side by side. */
    private final ExecutorService transfers = Executors.newCachedThreadPool(DAEMON);

    private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();
    private final Map<String, String> config = new ConcurrentHashMap<String, String>();
    private final List<ReportLogArgs> reports = new CopyOnWriteArrayList<ReportLogArgs>();
    private volatile boolean started;
    private volatile boolean background;
    private volatile int status = DISCONNECTED;
    private volatile long wid;
    private volatile String debugServer;
    private volatile String boundUid;

    private WnsChannel() {
    }

    public static WnsChannel get() {
        return INSTANCE;
    }

    /** Where transfers go: "host:port" (an "http://host:port" URL is taken too); null: each command's host. */
    public static void setServer(String hostPort) {
        server = hostPort == null ? null : hostPort.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/+$", "");
    }

    public void addStatusListener(StatusListener listener) {
        listeners.add(listener);
    }

    /** Connects (status CONNECTING, then CONNECTED once the server answers a socket connect, else DISCONNECTED). The wid is drawn on the first start. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        if (wid == 0) {
            wid = 100000000L + new Random().nextInt(900000000);
        }
        connect();
    }

    public synchronized void stop() {
        started = false;
        setStatus(DISCONNECTED);
    }

    /** Drops the connection and connects again (only while started). */
    public synchronized void reset(ResetArgs args) {
        WnsClientLog.i(TAG, "reset force=" + args.isForce());
        if (started) {
            connect();
        }
    }

    private void connect() {
        setStatus(CONNECTING);
        service.execute(new Runnable() {
            @Override
            public void run() {
                String target = target(null);
                boolean up = true;
                if (target != null) {
                    try (Socket s = new Socket()) {
                        s.connect(address(target), 3000);
                    } catch (IOException e) {
                        up = false;
                    }
                }
                synchronized (WnsChannel.this) {
                    if (started && status == CONNECTING) {
                        setStatus(up ? CONNECTED : DISCONNECTED);
                    }
                }
            }
        });
    }

    private void setStatus(final int newStatus) {
        status = newStatus;
        service.execute(new Runnable() {
            @Override
            public void run() {
                for (StatusListener l : listeners) {
                    l.onStatusChanged(newStatus);
                }
            }
        });
    }

    public int getStatus() {
        return status;
    }

    public long getWid() {
        return wid;
    }

    public int getPid() {
        return Process.myPid();
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        WnsClientLog.i(TAG, "background=" + background);
        this.background = background;
    }

    /** "host:port" that transfers go to before the server setting; null clears it. */
    public void setDebugServer(String hostPort) {
        debugServer = hostPort;
    }

    public void putConfig(String key, String value) {
        if (value == null) {
            config.remove(key);
        } else {
            config.put(key, value);
        }
    }

    public String getConfig(String key) {
        return config.get(key);
    }

    /** The uid bound last (null after unbind). */
    public String getBoundUid() {
        return boundUid;
    }

    /** The log reports received, oldest first. */
    public List<ReportLogArgs> getReports() {
        return reports;
    }

    public void reportLog(final ReportLogArgs args) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                WnsClientLog.i(TAG, "log report " + args.getStartTime() + ".." + args.getEndTime() + " extra=" + args.getExtra());
                reports.add(args);
            }
        });
    }

    /** Fills callback.getResult() (code, message, uid, wid) and hands it to callback.onResult. */
    public void bind(final BindArgs args, final BindCallback callback) {
        service.execute(new Runnable() {
            @Override
            public void run() {
                int code = started ? WnsError.SUCCESS : WnsError.SERVICE_NOT_STARTED;
                if (code == WnsError.SUCCESS) {
                    boundUid = args.isBind() ? args.getUid() : null;
                }
                BindResult res = callback.getResult();
                res.setWnsSubCode(code);
                res.setErrMsg(WnsError.getErrorMessage(code));
                res.setUid(args.getUid());
                res.setWid(wid);
                callback.onResult(res);
            }
        });
    }

    public void transfer(final TransferRequest request, final TransferCallback callback) {
        transfers.execute(new Runnable() {
            @Override
            public void run() {
                TransferResult res = new TransferResult();
                int code = WnsError.SUCCESS;
                String detail = "";
                if (!started) {
                    code = WnsError.SERVICE_NOT_STARTED;
                } else {
                    try {
                        byte[] answer = carry(request);
                        res.setBusiBuffer(answer);
                        res.setBizCode(statusOf(answer));
                    } catch (SocketTimeoutException e) {
                        code = WnsError.TIMEOUT;
                    } catch (IOException | RuntimeException e) {
                        code = WnsError.NETWORK_ERROR;
                        detail = ": " + e;
                    }
                }
                res.setWnsSubCode(code);
                res.setErrMsg(WnsError.getErrorMessage(code) + detail);
                callback.onTransferResult(request, res);
            }
        });
    }

    private byte[] carry(TransferRequest request) throws IOException {
        String cmd = request.getCmd();
        int slash = cmd.indexOf('/');
        String target = target(slash < 0 ? cmd : cmd.substring(0, slash));
        int timeout = request.getTimeout() > 0 ? request.getTimeout() : 60000;
        WnsClientLog.d(TAG, "transfer cmd=" + cmd + " to " + target);
        try (Socket s = new Socket()) {
            s.connect(address(target), timeout);
            s.setSoTimeout(timeout);
            OutputStream out = s.getOutputStream();
            out.write(closing(request.getBusiBuffer()));
            out.flush();
            return s.getInputStream().readAllBytes();
        }
    }

    private String target(String cmdHost) {
        return debugServer != null ? debugServer : server != null ? server : cmdHost;
    }

    private static InetSocketAddress address(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return colon < 0 ? new InetSocketAddress(hostPort, 80)
                : new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    /** The request with its Connection headers replaced by "Connection: close", so the answer ends with the connection. */
    private static byte[] closing(byte[] request) {
        if (request == null) {
            return new byte[0];
        }
        String s = new String(request, StandardCharsets.ISO_8859_1);
        int end = s.indexOf("\r\n\r\n");
        if (end < 0) {
            return request;
        }
        String head = s.substring(0, end + 2).replaceAll("(?im)^Connection:.*\r\n", "");
        return (head + "Connection: close\r\n" + s.substring(end + 2)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The status code of an "HTTP/1.x NNN ..." answer, 0 for anything else. */
    private static int statusOf(byte[] answer) {
        String head = new String(answer, 0, Math.min(answer.length, 16), StandardCharsets.ISO_8859_1);
        if (head.startsWith("HTTP/") && head.length() >= 12) {
            try {
                return Integer.parseInt(head.substring(9, 12));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
