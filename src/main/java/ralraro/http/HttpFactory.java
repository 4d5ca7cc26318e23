package ralraro.http;

import com.tencent.wns.client.inte.WnsAsyncHttpRequest;
import com.tencent.wns.client.inte.WnsService;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.http.conn.scheme.SocketFactory;

import ralraro.socket.WnsSocketFactory;

/** Makes the ways HTTP goes over the channel: URLs, socket factories and async requests, all carried by one WnsService. */
public class HttpFactory {

    private static volatile WnsService service;

    private static final URLStreamHandler handler = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) {
            return new HttpUrlConnection(url, service);
        }
    };

    /** The service that carries the requests: the client made last (WnsClientBase sets it). */
    public static void setService(WnsService wnsService) {
        service = wnsService;
    }

    /** An http(s) URL whose openConnection() is an HttpUrlConnection over the channel. */
    public static URL buildHttpUrl(String url) throws MalformedURLException {
        URL u = new URL(null, url, handler);
        if (!"http".equals(u.getProtocol()) && !"https".equals(u.getProtocol())) {
            throw new MalformedURLException("not an http url: " + url);
        }
        return u;
    }

    public static SocketFactory createSocketFactory() {
        return new WnsSocketFactory(service);
    }

    /** requestType: WnsAsyncHttpRequest.GET or POST. */
    public static WnsAsyncHttpRequest createRequest(int requestType, String url) throws MalformedURLException {
        return new WnsAsyncHttpRequest(requestType, buildHttpUrl(url));
    }
}
