/** Stand-in for the framework's plain HTTP request (stubs/, not the real framework). */
package com.dianping.dataservice.http;

import java.io.InputStream;

public class BasicHttpRequest implements HttpRequest {
    private final String url;
    private final String method;
    private final InputStream input;

    public BasicHttpRequest(String url, String method, InputStream input) {
        this.url = url;
        this.method = method;
        this.input = input;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public String method() {
        return method;
    }

    @Override
    public InputStream input() {
        return input;
    }

    @Override
    public String toString() {
        return method + ": " + url;
    }
}
