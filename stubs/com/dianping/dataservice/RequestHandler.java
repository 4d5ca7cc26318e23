/** Stand-in for the framework's request callback (stubs/, not the real framework). */
package com.dianping.dataservice;

public interface RequestHandler<Q, R> {
    void onRequestFinish(Q request, R response);

    void onRequestFailed(Q request, R response);
}
