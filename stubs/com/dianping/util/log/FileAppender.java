/**
 * Stand-in for the app framework's code-log file (stubs/, not the real framework): Log lines are
 * appended to files/codelog.txt; postLog sends a log text to a URL by HTTP POST (text/plain, UTF-8),
 * with scheme and host replaced by the MApiDebugAgent switch domain when one is set.
 */
package com.dianping.util.log;

import android.net.Uri;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileAppender {

    private static final FileAppender INSTANCE = new FileAppender();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static FileAppender getInstance() {
        return INSTANCE;
    }

    /** Appends one time-stamped line (skipped while there is no application). */
    public synchronized void append(String line) {
        File f = file();
        if (f == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(f, true)) {
            out.write((format.format(new Date()) + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            android.util.Log.e("FileAppender", "cannot write code log", e);
        }
    }

    /** The whole code log, "" when there is none. */
    public synchronized String getCodeLog() {
        File f = file();
        if (f == null || !f.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Blocking HTTP POST of the log text; call it off the main thread. Returns nothing; failures are logged to logcat. */
    public void postLog(String log, String url) {
        HttpURLConnection conn = null;
        try {
            MApiDebugAgent debug = (MApiDebugAgent) DPApplication.instance().getService("mapi_debug");
            String domain = debug == null ? null : debug.switchDomain();
            if (!TextUtils.isEmpty(domain)) {
                Uri u = Uri.parse(url);
                String query = u.getEncodedQuery();
                url = domain.replaceAll("/+$", "") + u.getEncodedPath() + (query == null ? "" : "?" + query);
            }
            byte[] body = (log == null ? "" : log).getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            android.util.Log.i("FileAppender", "postLog " + url + " -> " + code);
        } catch (Exception e) {
            android.util.Log.e("FileAppender", "postLog failed: " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static File file() {
        DPApplication app = DPApplication.instance();
        return app == null ? null : new File(app.getFilesDir(), "codelog.txt");
    }
}
