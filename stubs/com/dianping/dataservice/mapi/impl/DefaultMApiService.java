/**
 * Stand-in for the framework's MApi service (stubs/, not the real framework). Each request goes
 * over HttpURLConnection on a background thread to the MApiDebugAgent switch domain (path and
 * query kept), with its method, body and headers, and the logged-in account's token as a "token"
 * header (as a data service carries the session); the handler is called back on the main thread.
 * HTTP 200 with a JSON object = success (DPObject result, bytes as rawData); any other answer =
 * failure, with a SimpleMsg from a JSON body {"Title","Content","Flag"}; no answer = failure
 * without message. NORMAL and DAILY answer a repeated request (same URL, method, headers, token,
 * body) from memory (DAILY until the day ends).
 */
package com.dianping.dataservice.mapi.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.DataServices;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.impl.BasicResponse;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.model.SimpleMsg;
import com.dianping.util.DateUtil;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public class DefaultMApiService implements MApiService {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mapi");
        t.setDaemon(true);
        return t;
    });

    private final MApiDebugAgent debugAgent;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Task> running = new ArrayList<Task>();
    private final Map<String, Cached> cache = new ConcurrentHashMap<String, Cached>();

    public DefaultMApiService(Context context, MApiDebugAgent debugAgent) {
        this.debugAgent = debugAgent;
    }

    @Override
    public MApiResponse execSync(MApiRequest request) {
        return fetch(request);
    }

    @Override
    public void exec(final MApiRequest request, final RequestHandler<MApiRequest, MApiResponse> handler) {
        final Task task = new Task(request, handler);
        synchronized (running) {
            running.add(task);
        }
        DataServices.started();
        EXECUTOR.execute(() -> {
            final Resp response = fetch(request);
            mainHandler.post(() -> {
                synchronized (running) {
                    if (!running.remove(task)) {
                        return; // aborted
                    }
                }
                DataServices.settled();
                if (response.ok) {
                    handler.onRequestFinish(request, response);
                } else {
                    handler.onRequestFailed(request, response);
                }
            });
        });
    }

    @Override
    public void abort(MApiRequest request, RequestHandler<MApiRequest, MApiResponse> handler, boolean mayInterruptIfRunning) {
        synchronized (running) {
            for (Task task : running) {
                if (task.request == request && task.handler == handler) {
                    running.remove(task);
                    DataServices.settled();
                    return;
                }
            }
        }
    }

    /** The request URL with its scheme and host replaced by the switch domain, when one is set. */
    private String targetUrl(String url) {
        String domain = debugAgent == null ? null : debugAgent.switchDomain();
        if (domain == null || domain.isEmpty()) {
            return url;
        }
        if (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(domain));
    }

    private Resp fetch(MApiRequest request) {
        HttpURLConnection conn = null;
        try {
            byte[] body = request.input() == null ? null : readAll(request.input());
            String url = targetUrl(request.url());
            CacheType cacheType = request.defaultCacheType();
            boolean cacheable = cacheType == CacheType.NORMAL || cacheType == CacheType.DAILY;
            String token = DPApplication.instance().accountService().token();
            StringBuilder key = new StringBuilder(request.method() + " " + url + "\ntoken: " + token + "\n");
            for (NameValuePair header : request.headers()) {
                key.append(header.getName()).append(": ").append(header.getValue()).append('\n');
            }
            key.append(body == null ? "" : new String(body, StandardCharsets.ISO_8859_1));
            if (cacheable) {
                Cached cached = cache.get(key.toString());
                if (cached != null && System.currentTimeMillis() < cached.expires) {
                    return cached.response;
                }
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(request.method());
            boolean hasContentType = false;
            for (NameValuePair header : request.headers()) {
                conn.addRequestProperty(header.getName(), header.getValue());
                hasContentType |= "Content-Type".equalsIgnoreCase(header.getName());
            }
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("token", token);
            }
            if (body != null) {
                if (!hasContentType) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = in == null ? new byte[0] : readAll(in);
            DPObject obj = parse(data);
            if (status == 200 && obj != null) {
                Resp response = new Resp(true, obj, null, data, null);
                if (cacheable) {
                    cache.put(key.toString(), new Cached(response, cacheType == CacheType.DAILY ? DateUtil.getNextDayTimeMillis() : Long.MAX_VALUE));
                }
                return response;
            }
            SimpleMsg msg = null;
            if (obj != null && (obj.getString("Title") != null || obj.getString("Content") != null)) {
                msg = new SimpleMsg(obj.getString("Title"), obj.getString("Content"), obj.getInt("Flag"));
            }
            return new Resp(false, obj, msg, data, "HTTP " + status);
        } catch (IOException e) {
            return new Resp(false, null, null, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static DPObject parse(byte[] data) {
        try {
            return new DPObject(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static final class Task {
        final MApiRequest request;
        final RequestHandler<MApiRequest, MApiResponse> handler;

        Task(MApiRequest request, RequestHandler<MApiRequest, MApiResponse> handler) {
            this.request = request;
            this.handler = handler;
        }
    }

    private static final class Cached {
        final Resp response;
        final long expires;

        Cached(Resp response, long expires) {
            this.response = response;
            this.expires = expires;
        }
    }

    private static final class Resp extends BasicResponse implements MApiResponse {
        final boolean ok;
        final SimpleMsg message;
        final byte[] rawData;

        Resp(boolean ok, Object result, SimpleMsg message, byte[] rawData, Object error) {
            super(result, error);
            this.ok = ok;
            this.message = message;
            this.rawData = rawData;
        }

        @Override
        public SimpleMsg message() {
            return message;
        }

        @Override
        public byte[] rawData() {
            return rawData;
        }
    }
}
