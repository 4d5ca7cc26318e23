/**
 * Stand-in for the channel SDK's asynchronous HTTP request (stubs/, not the real SDK): runs a GET
 * or POST on the URL it is given (a channel URL from getWnsHttpUrl) on a thread of its own and
 * hands the answer to the callback on that thread.
 */
package com.tencent.wns.client.inte;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WnsAsyncHttpRequest {

    public static final int GET = 0;
    public static final int POST = 1;

    public interface Callback {
        /** httpCode is -1 and body null when error is set. */
        void onFinished(int httpCode, byte[] body, IOException error);
    }

    private final int requestType;
    private final URL url;
    private byte[] body;

    public WnsAsyncHttpRequest(int requestType, URL url) {
        if (requestType != GET && requestType != POST) {
            throw new IllegalArgumentException("requestType must be GET (0) or POST (1): " + requestType);
        }
        this.requestType = requestType;
        this.url = url;
    }

    public WnsAsyncHttpRequest setBody(byte[] body) {
        this.body = body;
        return this;
    }

    public void execute(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                byte[] data = null;
                IOException error = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod(requestType == POST ? "POST" : "GET");
                    if (requestType == POST) {
                        c.setDoOutput(true);
                        OutputStream out = c.getOutputStream();
                        out.write(body == null ? new byte[0] : body);
                        out.close();
                    }
                    code = c.getResponseCode();
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    data = in == null ? new byte[0] : in.readAllBytes();
                } catch (IOException e) {
                    code = -1;
                    error = e;
                }
                callback.onFinished(code, data, error);
            }
        }, "WnsAsyncHttpRequest").start();
    }
}
