/**
 * Stand-in for the framework's plain HTTP service (stubs/, not the real framework): GETs the
 * request URL as given (no domain switch) on the given executor and calls the handler back on the
 * main thread: start, progress (bytes read, Content-Length or -1), then finish with any HTTP answer
 * (result = body bytes) or failed when none came (status 0). abort drops the callbacks.
 */
package com.dianping.dataservice.http.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dianping.dataservice.DataService;
import com.dianping.dataservice.DataServices;
import com.dianping.dataservice.FullRequestHandle;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.impl.BasicResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class DefaultHttpService implements DataService<HttpRequest, HttpResponse> {
    private final Executor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Task> running = new ArrayList<Task>();

    public DefaultHttpService(Context context, Executor executor) {
        this.executor = executor;
    }

    @Override
    public HttpResponse execSync(HttpRequest request) {
        return fetch(request, null);
    }

    @Override
    public void exec(final HttpRequest request, final RequestHandler<HttpRequest, HttpResponse> handler) {
        final Task task = new Task(request, handler);
        synchronized (running) {
            running.add(task);
        }
        DataServices.started();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (handler instanceof FullRequestHandle) {
                    post(task, new Runnable() {
                        @Override
                        public void run() {
                            ((FullRequestHandle<HttpRequest, HttpResponse>) handler).onRequestStart(request);
                        }
                    });
                }
                final Resp response = fetch(request, task);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (running) {
                            if (!running.remove(task)) {
                                return;
                            }
                        }
                        DataServices.settled();
                        if (response.statusCode > 0) {
                            handler.onRequestFinish(request, response);
                        } else {
                            handler.onRequestFailed(request, response);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void abort(HttpRequest request, RequestHandler<HttpRequest, HttpResponse> handler, boolean mayInterruptIfRunning) {
        synchronized (running) {
            for (Task task : running) {
                if (task.request == request && task.handler == handler) {
                    running.remove(task);
                    task.cancelled = true;
                    DataServices.settled();
                    return;
                }
            }
        }
    }

    /** Runs r on the main thread unless the task was aborted or settled by then. */
    private void post(final Task task, final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (running) {
                    if (!running.contains(task)) {
                        return;
                    }
                }
                r.run();
            }
        });
    }

    private Resp fetch(final HttpRequest request, final Task task) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.url()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            final int status = conn.getResponseCode();
            final int total = conn.getContentLength();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (task != null && task.cancelled) {
                        return new Resp(0, null, "aborted");
                    }
                    out.write(buf, 0, n);
                    if (task != null && task.handler instanceof FullRequestHandle) {
                        final int count = out.size();
                        post(task, new Runnable() {
                            @Override
                            public void run() {
                                ((FullRequestHandle<HttpRequest, HttpResponse>) task.handler)
                                        .onRequestProgress(request, count, total);
                            }
                        });
                    }
                }
                in.close();
            }
            return new Resp(status, out.toByteArray(), null);
        } catch (IOException e) {
            return new Resp(0, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static final class Task {
        final HttpRequest request;
        final RequestHandler<HttpRequest, HttpResponse> handler;
        volatile boolean cancelled;

        Task(HttpRequest request, RequestHandler<HttpRequest, HttpResponse> handler) {
            this.request = request;
            this.handler = handler;
        }
    }

    private static final class Resp extends BasicResponse implements HttpResponse {
        final int statusCode;

        Resp(int statusCode, byte[] result, Object error) {
            super(result, error);
            this.statusCode = statusCode;
        }

        @Override
        public int statusCode() {
            return statusCode;
        }
    }
}
