package ralraro.log;

import com.tencent.wns.client.log.WnsClientLog;

/** The library's own log calls, written through the channel SDK's logger. */
public class WnsLog {

    public static void info(String tag, String msg) {
        WnsClientLog.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        WnsClientLog.e(tag, msg);
    }
}
