/** Stand-in for the framework's MApi request (stubs/, not the real framework). */
package com.dianping.dataservice.mapi;

import com.dianping.dataservice.http.BasicHttpRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BasicMApiRequest extends BasicHttpRequest implements MApiRequest {
    private final CacheType cacheType;
    private final List<NameValuePair> headers = new ArrayList<NameValuePair>();

    /** disableStatistics is accepted as the callers give it; nothing here keeps statistics. */
    public BasicMApiRequest(String url, String method, InputStream body, CacheType cacheType,
                            boolean disableStatistics, List<NameValuePair> headers) {
        super(url, method, body);
        this.cacheType = cacheType;
        if (headers != null) {
            this.headers.addAll(headers);
        }
    }

    public static MApiRequest mapiGet(String url, CacheType cacheType) {
        return new BasicMApiRequest(url, "GET", null, cacheType, false, null);
    }

    /** keyValues = key1, value1, key2, value2...; sent as a form-urlencoded POST body. */
    public static MApiRequest mapiPost(String url, String... keyValues) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        }
        return new BasicMApiRequest(url, "POST", new MApiFormInputStream(pairs), CacheType.DISABLED, false, null);
    }

    @Override
    public CacheType defaultCacheType() {
        return cacheType;
    }

    @Override
    public List<NameValuePair> headers() {
        return headers;
    }

    @Override
    public void addHeaders(List<NameValuePair> headers) {
        this.headers.addAll(headers);
    }
}
