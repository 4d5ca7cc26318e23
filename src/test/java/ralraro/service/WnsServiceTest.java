/*
 * Exercises the service's public calls against the WnsChannel singleton: bind and unbind,
 * sendRequest, status callbacks, reset, debug-log reports, the debug server address and background
 * mode. The tests read back the singleton's recorded state, such as the bound uid, config entries
 * and reports. A fresh service starts before each test with no fixed server, so each transfer goes
 * to the host named in its command. Answers that come later on the channel's threads are awaited
 * through next. Refusals answered during the call itself are read with a plain poll.
 */
package ralraro.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.dianping.wed.AppTestCase;
import com.tencent.wns.client.WnsChannel;
import com.tencent.wns.client.inte.IWnsResult.IWnsTransferResult;
import com.tencent.wns.client.inte.WnsAppInfo;
import com.tencent.wns.client.inte.WnsService.WnsSDKStatus;
import com.tencent.wns.ipc.data.BindArgs;
import com.tencent.wns.ipc.data.BindResult;
import com.tencent.wns.ipc.data.ReportLogArgs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The library's calls against the channel stand-in, whose transfers go to the server stand-in. */
public class WnsServiceTest extends AppTestCase {

    private WnsServiceImpl wns;
    private String host;

    @Before
    public void startChannel() {
        WnsChannel.setServer(null); // a transfer goes to the host its command names
        host = server.url().substring("http://".length());
        wns = new WnsServiceImpl();
        wns.initAndStartWns(RuntimeEnvironment.getApplication(),
                new WnsAppInfo().setAppId(1).setAppVersion("1.0").setChannelId("t6"));
    }

    /** The next callback; they run on the channel's threads. */
    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll gives null after 10 s, and the assertion turns that into a clear failure instead of
        // a NullPointerException further on.
        T t = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback within 10 s", t);
        return t;
    }

    private byte[] getCities() {
        // A GET for the city list addressed to the test server, used as the request buffer by
        // several tests.
        return ("GET /dpwed/getwedcityinfo.bin HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes(UTF_8);
    }

    @Test
    public void bindAndUnbind() throws Exception {
        BlockingQueue<BindResult> results = new LinkedBlockingQueue<>();
        wns.bind("t6-user", results::add);
        BindResult bound = next(results);
        assertEquals(0, bound.getWnsSubCode());
        assertEquals("t6-user", bound.getUid());
        // The wid is non-zero and equals what the service itself now reports.
        assertNotEquals(0, bound.getWid());
        assertEquals(wns.getWid(), bound.getWid());
        assertEquals("t6-user", WnsChannel.get().getBoundUid());

        wns.bind("", results::add); // refused at once
        // The refusal is delivered during bind, so a poll without waiting already finds it.
        assertEquals(536, results.poll().getWnsSubCode());

        wns.unbind("t6-user", results::add);
        assertEquals(0, next(results).getWnsSubCode());
        // After unbinding, the channel records no bound uid at all.
        assertNull(WnsChannel.get().getBoundUid());
    }

    @Test
    public void bindRetriesOnceOnlyAfterRetryableError() throws Exception {
        BlockingQueue<BindResult> results = new LinkedBlockingQueue<>();
        BindArgs args = new BindArgs();
        args.setBind(true);
        args.setUid("t6-retry");
        // The adapter is driven directly with chosen results instead of through bind, which
        // isolates its retry rule.
        BindCallbackAdapter adapter = new BindCallbackAdapter(wns, new BindResult(), args, results::add);

        adapter.onResult(result(516)); // network error: bound again, that answer comes back
        BindResult retried = next(results);
        assertEquals(0, retried.getWnsSubCode());
        assertEquals("t6-retry", retried.getUid());

        adapter.onResult(result(514)); // not retryable: handed on at once
        // A poll without waiting: the 514 answer must already be queued when onResult returns.
        assertEquals(514, results.poll().getWnsSubCode());
    }

    private static BindResult result(int code) {
        BindResult r = new BindResult();
        r.setWnsSubCode(code);
        return r;
    }

    @Test
    public void sendRequest() throws Exception {
        BlockingQueue<IWnsTransferResult> results = new LinkedBlockingQueue<>();
        // A positive return means the request was accepted. The answer carries the channel's code
        // 0 and the HTTP status as the biz code.
        assertTrue(wns.sendRequest(host + "/dpwed/getwedcityinfo.bin", 5000, getCities(), results::add) > 0);
        IWnsTransferResult r = next(results);
        assertEquals(0, r.getWnsCode());
        assertEquals(200, r.getBizCode());
        assertTrue(new String(r.getBusiBuffer(), UTF_8).contains("上海"));
    }

    @Test
    public void sendRequestRefusals() {
        BlockingQueue<IWnsTransferResult> results = new LinkedBlockingQueue<>();
        // A command that starts with a space is refused: -1 is returned and the callback gets 536
        // at once.
        assertEquals(-1, wns.sendRequest(" wnscloud.config", 5000, null, results::add));
        assertEquals(536, results.poll().getWnsCode());
        // A negative timeout is refused in the same way.
        assertEquals(-1, wns.sendRequest(host + "/dpwed/getwedcityinfo.bin", -1, getCities(), results::add));
        assertEquals(536, results.poll().getWnsCode());
        // A null callback throws instead of returning -1.
        assertThrows(IllegalArgumentException.class, () -> wns.sendRequest("wnstest.x", 5000, null, null));

        // a quick verification client may neither send nor bind
        wns.initWnsWithAppInfo(1, "1.0", "t6", true);
        wns.sendRequest(host + "/dpwed/getwedcityinfo.bin", 5000, getCities(), results::add);
        assertEquals(901, results.poll().getWnsCode());
        BlockingQueue<BindResult> binds = new LinkedBlockingQueue<>();
        wns.bind("t6-user", binds::add);
        assertEquals(901, binds.poll().getWnsSubCode());
    }

    @Test
    public void internalServiceSendsForAUser() throws Exception {
        InternalServiceImpl internal = new InternalServiceImpl();
        BlockingQueue<IWnsTransferResult> results = new LinkedBlockingQueue<>();
        // This overload names the user as its first argument and still reaches the server, without
        // any bind in this test.
        internal.sendRequest("t6-user", host + "/dpwed/getwedcityinfo.bin", 5000, getCities(), null, results::add);
        IWnsTransferResult r = next(results);
        assertEquals(0, r.getWnsCode());
        assertTrue(new String(r.getBusiBuffer(), UTF_8).contains("上海"));

        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                () -> internal.sendRequest("cmd", 5000, null, results::add));
        assertTrue(e.getMessage(), e.getMessage().contains("byte[] pushBuffer, WnsTransferCallback"));
    }

    @Test
    public void statusListenerResetAndLogReport() throws Exception {
        BlockingQueue<WnsSDKStatus> statuses = new LinkedBlockingQueue<>();
        wns.setStatusCallback(statuses::add);
        // Stopping reports Disconnected. The loop skips whatever the start in startChannel queued
        // before that.
        wns.stopWnsService();
        while (next(statuses) != WnsSDKStatus.Disconnected) {
            // what an earlier start reported
        }
        wns.startWnsService();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("from", "t6");
        // Sent while the service restarts. Its contents are only checked after the status changes
        // below have arrived.
        wns.reportDebugLog("t6 report", 1700000000000L, extra);
        assertEquals(WnsSDKStatus.Connecting, next(statuses));
        assertEquals(WnsSDKStatus.Connected, next(statuses));

        // reset goes through Connecting to Connected again, and getStatus then gives the matching
        // name.
        wns.reset();
        assertEquals(WnsSDKStatus.Connecting, next(statuses));
        assertEquals(WnsSDKStatus.Connected, next(statuses));
        assertEquals("Connected", wns.getStatus());

        // the service's thread took the report before the status changes that followed it
        List<ReportLogArgs> reports = WnsChannel.get().getReports();
        ReportLogArgs report = reports.get(reports.size() - 1);
        // The start time lies one day (86400000 ms) before the time given: 1700000000000 −
        // 86400000 = 1699913600000.
        assertEquals(1700000000000L - 86400000L, report.getStartTime());
        assertEquals(1700000000000L, report.getEndTime());
        assertEquals(extra, report.getExtra());
        // A 257-character message is refused with an exception.
        assertThrows(IllegalArgumentException.class, () -> wns.reportDebugLog(new String(new char[257]), 0, null));
    }

    @Test
    public void debugServer() throws Exception {
        // The test server's port, taken from after the colon of host:port.
        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        String closed;
        try (ServerSocket s = new ServerSocket(0)) {
            // The socket is closed when the try ends, so this command names a port with no
            // listener.
            closed = "127.0.0.1:" + s.getLocalPort() + "/dpwed/getwedcityinfo.bin";
        }
        // With a debug address set, the transfer goes there instead of to the closed host in the
        // command, so it answers 200.
        wns.setDebugIp("127.0.0.1", port);
        BlockingQueue<IWnsTransferResult> results = new LinkedBlockingQueue<>();
        wns.sendRequest(closed, 5000, getCities(), results::add);
        assertEquals(200, next(results).getBizCode());
        assertNull(WnsChannel.get().getConfig("wns.debug.ip")); // a release build keeps it out of the config

        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Once the app is marked debuggable, setDebugIp stores the address in the channel config
        // as ip:port.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        wns.setDebugIp("127.0.0.1", port);
        assertEquals("127.0.0.1:" + port, WnsChannel.get().getConfig("wns.debug.ip"));
        // An empty ip removes the config entry again.
        wns.setDebugIp("", 0);
        assertNull(WnsChannel.get().getConfig("wns.debug.ip"));
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // The flag is cleared and the debug address was removed above, so the transfer now goes to
        // the closed host and fails with 516.
        wns.sendRequest(closed, 5000, getCities(), results::add);
        assertEquals(516, next(results).getWnsCode());
        // Ports above 65535 are refused.
        assertThrows(IllegalArgumentException.class, () -> wns.setDebugIp("127.0.0.1", 65536));
    }

    @Test
    public void activitiesDriveBackgroundMode() {
        // setup brings the activity to resumed, so the channel starts in the foreground. stop
        // moves it to the background and start brings it back, and setBackgroundMode(false) in
        // between changes nothing.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(WnsChannel.get().isBackground());
        screen.stop();
        assertTrue(WnsChannel.get().isBackground());
        wns.setBackgroundMode(false); // ignored while activities drive it
        assertTrue(WnsChannel.get().isBackground());
        screen.start();
        assertFalse(WnsChannel.get().isBackground());
    }
}
