/**
 * Stand-in helper of the framework's data services (stubs/, not the real framework): counts the
 * requests (MApi and plain HTTP) that were started and whose final callback has neither run on the
 * main thread nor been aborted, so a caller can wait for requests to settle.
 */
package com.dianping.dataservice;

import java.util.concurrent.atomic.AtomicInteger;

public final class DataServices {
    private static final AtomicInteger PENDING = new AtomicInteger();

    private DataServices() {
    }

    public static int pending() {
        return PENDING.get();
    }

    /** Called by a service when it starts a request. */
    public static void started() {
        PENDING.incrementAndGet();
    }

    /** Called by a service when a request's final callback runs or the request is aborted. */
    public static void settled() {
        PENDING.decrementAndGet();
    }
}
