/** Stand-in for the framework's form body stream: key=value pairs, form-urlencoded in UTF-8 (stubs/, not the real framework). */
package com.dianping.dataservice.mapi;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class MApiFormInputStream extends ByteArrayInputStream {
    public MApiFormInputStream(List<NameValuePair> pairs) {
        super(encode(pairs));
    }

    public MApiFormInputStream(String key, String value) {
        this(Collections.<NameValuePair>singletonList(new BasicNameValuePair(key, value)));
    }

    private static byte[] encode(List<NameValuePair> pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair pair : pairs) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                // A null value (e.g. a missing ticket) goes as an empty one.
                sb.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
