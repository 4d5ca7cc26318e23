/*
 * Checks HTTP carried over the channel in two ways: raw request bytes written to sockets from
 * getWnsSocketFactory, and URLs from getWnsHttpUrl or an async request. Each test starts a fresh
 * service with no fixed server, so every transfer goes to the host its request names.
 * clearDebugServer removes any debug address a test set. The cases cover writes split at odd
 * places, routing by header, mapping of an IP host, request bodies and how a failed transfer
 * becomes an HTTP answer.
 */
package ralraro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dianping.wed.AppTestCase;
import com.tencent.wns.client.WnsChannel;
import com.tencent.wns.client.inte.WnsAppInfo;
import com.tencent.wns.client.inte.WnsAsyncHttpRequest;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ralraro.service.WnsServiceImpl;

/** HTTP over the channel: raw requests through the library's sockets, and its URLs. */
public class ChannelHttpTest extends AppTestCase {

    private WnsServiceImpl wns;
    private String host;

    @Before
    public void startChannel() {
        WnsChannel.setServer(null); // a transfer goes to the host its command names
        // The test server's host:port, used in Host headers and in command names.
        host = server.url().substring("http://".length());
        wns = new WnsServiceImpl();
        wns.initAndStartWns(RuntimeEnvironment.getApplication(),
                new WnsAppInfo().setAppId(1).setAppVersion("1.0").setChannelId("t6"));
    }

    @After
    public void clearDebugServer() {
        // Clears any debug address once each test ends, including the closed port that the failure
        // cases set.
        wns.setDebugIp(null, 0);
    }

    /** A port where nothing listens. */
    private static int closedPort() throws IOException {
        // Port 0 lets the system pick a free port. Closing the socket at the end of the try leaves
        // that port with no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Writes the request through a socket of the library's factory, flushing after each part; the whole answer. */
    private String exchange(String... parts) throws IOException {
        SocketFactory factory = wns.getWnsSocketFactory();
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 5000);
        // The "unused" host given here plays no part in routing: the Host header or the command
        // header decides where the request goes, as the tests show.
        Socket socket = factory.connectSocket(factory.createSocket(), "unused", 80, null, 0, params);
        OutputStream out = socket.getOutputStream();
        // A flush after each part lets a test split a request at awkward places and see that the
        // library collects the pieces.
        for (String part : parts) {
            out.write(part.getBytes(UTF_8));
            out.flush();
        }
        // Reads until the library closes the answer stream, or throws once the 5 s read timeout
        // passes.
        return new String(socket.getInputStream().readAllBytes(), UTF_8);
    }

    @Test
    public void getOverSocket() throws Exception {
        String answer = exchange("GET /dpwed/getwedcityinfo.bin?cityid=1 HTTP/1.1\r\nHost: " + host + "\r\n\r\n");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        assertTrue(answer, answer.contains("上海"));

        // a flush inside a header line sends nothing and loses nothing
        answer = exchange("GET /dpwed/getwedcityinfo.bin HTTP/1.1\r\nHo", "st: " + host + "\r\n", "\r\n");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        // a wns-http-internal-req-cmd header names the command in place of Host and path
        answer = exchange("GET /dpwed/getwedcityinfo.bin HTTP/1.1\r\nHost: 127.0.0.1:" + closedPort()
                + "\r\nwns-http-internal-req-cmd: " + host + "/dpwed/getwedcityinfo.bin\r\n\r\n");
        // The Host names a closed port, so a 200 can only come from the server named in the
        // command header.
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
    }

    @Test
    public void socketHostMappingBodyAndChannelError() throws Exception {
        // An IP Host without a mapping makes the library fetch the service's mapping; later requests use it.
        WnsChannel.get().putConfig("wns.http.hostmapping", "{\"10.9.8.7\":\"" + host + "\"}");
        String body = "message=t6-socket";
        // Content-Length is the body's character count, which equals its byte count because the
        // body is ASCII.
        String head = "POST /dpwed/getwedfeedback.bin HTTP/1.1\r\nHost: 10.9.8.7\r\nContent-Length: " + body.length()
                + "\r\n\r\n";
        // The first exchange triggers the mapping fetch described above. Its answer goes
        // unchecked, and only the second answer is asserted.
        exchange(head, body);
        String answer = exchange(head, body); // sent only once the body is complete
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        // The server keeps each feedback message it receives. The newest must be the message field
        // of the body just sent.
        List<String> feedbacks = server.feedbacks();
        assertEquals("t6-socket", feedbacks.get(feedbacks.size() - 1));

        wns.setDebugIp("127.0.0.1", closedPort()); // every transfer fails
        String error = exchange("GET /dpwed/getwedcityinfo.bin HTTP/1.1\r\nHost: " + host + "\r\n\r\n");
        assertTrue(error, error.startsWith("HTTP/1.1 503 "));
        // A failed transfer still yields a well-formed HTTP 503 answer, with the channel's own
        // code in a wns-http-result header.
        assertTrue(error, error.contains("\r\nwns-http-result: 516\r\n"));
    }

    @Test
    public void httpThroughWnsUrl() throws Exception {
        // openConnection on the returned URL carries the request over the channel, and the
        // server's status and body come back through it.
        HttpURLConnection c = (HttpURLConnection) wns.getWnsHttpUrl(server.url() + "/dpwed/getwedcityinfo.bin")
                .openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes(), UTF_8).contains("上海"));

        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        wns.createWnsAsyncHttpRequest(WnsAsyncHttpRequest.POST, server.url() + "/dpwed/getwedfeedback.bin")
                .setBody("message=t6-url".getBytes(UTF_8))
                .execute((code, data, error) -> answers.add(code + " " + (error != null ? error : new String(data, UTF_8))));
        String answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer);
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("感谢您的反馈"));

        wns.setDebugIp("127.0.0.1", closedPort()); // every transfer fails
        HttpURLConnection failed = (HttpURLConnection) wns.getWnsHttpUrl(server.url() + "/dpwed/getwedcityinfo.bin")
                .openConnection();
        // The URL path fails the same way as the socket path: status 503 and the same
        // wns-http-result value.
        assertEquals(503, failed.getResponseCode());
        assertEquals("516", failed.getHeaderField("wns-http-result"));
    }
}
