/** Stand-in for the framework's plain response (stubs/, not the real framework). */
package com.dianping.dataservice.impl;

import com.dianping.dataservice.Response;

public class BasicResponse implements Response {
    private final Object result;
    private final Object error;

    public BasicResponse(Object result, Object error) {
        this.result = result;
        this.error = error;
    }

    @Override
    public Object result() {
        return result;
    }

    @Override
    public Object error() {
        return error;
    }
}
