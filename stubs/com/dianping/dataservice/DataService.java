/** Stand-in for the framework's data service interface (stubs/, not the real framework). */
package com.dianping.dataservice;

public interface DataService<Q, R> {
    R execSync(Q request);

    void exec(Q request, RequestHandler<Q, R> handler);

    void abort(Q request, RequestHandler<Q, R> handler, boolean mayInterruptIfRunning);
}
