/** Stand-in for the framework's HTTP request (stubs/, not the real framework). */
package com.dianping.dataservice.http;

import java.io.InputStream;

public interface HttpRequest {
    String url();

    String method();

    /** The body, or null. */
    InputStream input();
}
