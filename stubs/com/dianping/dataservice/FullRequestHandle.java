/** Stand-in for the framework's request callback with start and progress (stubs/, not the real framework). */
package com.dianping.dataservice;

public interface FullRequestHandle<Q, R> extends RequestHandler<Q, R> {
    void onRequestStart(Q request);

    void onRequestProgress(Q request, int count, int total);
}
