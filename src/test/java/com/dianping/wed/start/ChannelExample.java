/*
 * Walks through the channel library as an app would use it, printing each answer instead of
 * asserting it. It points WnsChannel at the test server, starts the service and binds a user. It
 * then sends the same GET twice: as raw bytes through a socket from getWnsSocketFactory, and
 * through a URL from getWnsHttpUrl. Finally it unbinds. Bind and unbind answer through callbacks,
 * so both feed one queue and each answer is awaited for up to 10 seconds.
 */
package com.dianping.wed.start;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.dianping.wed.AppTestCase;
import com.tencent.wns.client.WnsChannel;
import com.tencent.wns.client.inte.WnsAppInfo;
import com.tencent.wns.ipc.data.BindResult;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ralraro.service.WnsServiceImpl;

/**
 * Example of the channel client library (ralraro), played as its caller: starts the channel, binds a user, sends a
 * GET through a socket of getWnsSocketFactory() and through getWnsHttpUrl, then unbinds.
 * `mvn -Pstart test -Dstart=ChannelExample`.
 */
public class ChannelExample extends AppTestCase {

    @Test
    public void run() throws Exception {
        // Strips the scheme so that the host:port pair can serve both as the channel's server and
        // as the Host header.
        String hostPort = server.url().substring("http://".length());
        WnsChannel.setServer(hostPort);
        System.out.println("server stand-in: " + server.url());

        WnsServiceImpl wns = new WnsServiceImpl();
        wns.initAndStartWns(RuntimeEnvironment.getApplication(),
                new WnsAppInfo().setAppId(1000).setAppVersion("1.0").setChannelId("example"));

        BlockingQueue<BindResult> binds = new LinkedBlockingQueue<>();
        wns.bind("example-user", binds::add);
        // poll returns null if no answer comes within 10 s, and the print on the next line would
        // then fail.
        BindResult bound = binds.poll(10, TimeUnit.SECONDS);
        System.out.println("bind: code " + bound.getWnsSubCode() + ", uid " + bound.getUid() + ", wid " + bound.getWid()
                + ", status " + wns.getStatus());

        SocketFactory factory = wns.getWnsSocketFactory();
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 10000);
        Socket socket = factory.connectSocket(factory.createSocket(), "127.0.0.1", 80, null, 0, params);
        OutputStream out = socket.getOutputStream();
        out.write(("GET /dpwed/getwedcityinfo.bin HTTP/1.1\r\nHost: " + hostPort + "\r\n\r\n").getBytes(UTF_8));
        out.flush();
        // readAllBytes returns when the answer stream ends, or throws once the 10 s read timeout
        // set above passes.
        System.out.println("== WnsHttpSocket answer ==\n" + new String(socket.getInputStream().readAllBytes(), UTF_8));

        HttpURLConnection c = (HttpURLConnection) wns.getWnsHttpUrl(server.url() + "/dpwed/getwedcityinfo.bin")
                .openConnection();
        System.out.println("== getWnsHttpUrl answer ==\n" + c.getResponseCode() + " " + c.getResponseMessage() + "\n"
                + new String(c.getInputStream().readAllBytes(), UTF_8));

        // Reuses the bind queue, which the poll above already emptied, so the next element is the
        // unbind answer.
        wns.unbind("example-user", result -> binds.add(result));
        BindResult unbound = binds.poll(10, TimeUnit.SECONDS);
        // getBoundUid reads the channel's own record, which shows whether the unbind took effect
        // there.
        System.out.println("unbind: code " + unbound.getWnsSubCode() + ", bound uid now " + WnsChannel.get().getBoundUid());
    }
}
