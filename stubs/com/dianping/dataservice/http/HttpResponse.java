/** Stand-in for the framework's HTTP response: status code, result = body bytes (stubs/, not the real framework). */
package com.dianping.dataservice.http;

import com.dianping.dataservice.Response;

public interface HttpResponse extends Response {
    /** The HTTP status, 0 when no answer came. */
    int statusCode();
}
