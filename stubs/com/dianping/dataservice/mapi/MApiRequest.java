/** Stand-in for the framework's MApi request (stubs/, not the real framework). */
package com.dianping.dataservice.mapi;

import com.dianping.dataservice.http.HttpRequest;

import org.apache.http.NameValuePair;

import java.util.List;

public interface MApiRequest extends HttpRequest {
    CacheType defaultCacheType();

    /** Headers sent with the request (never null). */
    List<NameValuePair> headers();

    void addHeaders(List<NameValuePair> headers);
}
