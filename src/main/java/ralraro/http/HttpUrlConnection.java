/*
 * Turns the standard HttpURLConnection call sequence into a single round trip. connect() freezes
 * the request properties, getOutputStream() collects the body in memory, and execute() runs send()
 * at most once. send() writes raw HTTP/1.1 text, passes it to service.sendRequest and waits until
 * onResponseData stores the reply. parse() then fills the status, header and body fields that
 * every getter reads. A failure is cached and rethrown on later calls.
 */
package ralraro.http;

import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.log.WnsClientLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HttpURLConnection whose request goes over the channel as one transfer (cmd host + path,
 * buffer the whole HTTP request) and whose answer HttpTransferCallback hands back through
 * onResponseData. The request leaves on the first getInputStream/getResponseCode/getHeaderField;
 * the calling thread waits on lock for the answer (connect + read timeout, 60 s when both are 0,
 * plus 30 s), and without one it gets the 503 error answer with wns-http-result 528.
 */
public class HttpUrlConnection extends HttpURLConnection {

    /**
     * lock and result are package-visible for the transfer callback, which is given this
     * connection.
     */
    final Object lock = new Object();
    IWnsResult.IWnsTransferResult result;

    private final WnsService service;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private Map<String, List<String>> requestHeaders;
    /**
     * The reply is written on the service's thread and read by the thread waiting in send(), hence
     * volatile.
     */
    private volatile byte[] answer;
    private int code = -1;
    private String message;
    /** {name, value}; the first is {null, status line}. */
    private final List<String[]> headers = new ArrayList<String[]>();
    /**
     * A non-null content means the reply has been parsed; execute() and getOutputStream() treat it
     * as "already sent".
     */
    private byte[] content;
    private IOException failure;

    public HttpUrlConnection(URL url, WnsService service) {
        super(url);
        this.service = service;
    }

    /** The 503 answer handed on when the channel reports wnsCode instead of an answer. */
    String buildErrorResponse(int wnsCode) {
        // When parsed, this answer gives code 503, message "Service Unavailable" (trim drops the
        // trailing space) and an empty body because Content-Length is 0.
        return "HTTP/1.1 503 Service Unavailable \r\n" + "wns-http-result: " + wnsCode + "\r\n"
                + "Connection: Close\r\n" + "Content-Length: 0\r\n" + "\r\n";
    }

    void onResponseData(byte[] data) {
        // A null reply becomes an empty array, so the wait loop still ends. parse() then rejects
        // the empty array with a ProtocolException because it has no blank line.
        answer = data == null ? new byte[0] : data;
    }

    @Override
    public synchronized void connect() {
        // Request properties are copied here once. Properties set afterwards are not sent, since
        // URLConnection refuses them once connected.
        if (!connected) {
            requestHeaders = getRequestProperties();
            connected = true;
        }
    }

    /** Sends the request once; later calls give the same answer or failure. */
    private synchronized void execute() throws IOException {
        // The cached failure is checked first, so a failed send is never retried.
        if (failure != null) {
            throw failure;
        }
        if (content == null) {
            try {
                send();
            } catch (IOException e) {
                failure = e;
                throw e;
            }
        }
    }

    private void send() throws IOException {
        connect();
        // A GET with doOutput set is sent as POST.
        String m = doOutput && "GET".equals(method) ? "POST" : method;
        String host = url.getPort() < 0 ? url.getHost() : url.getHost() + ":" + url.getPort();
        StringBuilder sb = new StringBuilder(m).append(' ').append(url.getFile().isEmpty() ? "/" : url.getFile())
                .append(" HTTP/1.1\r\nHost: ").append(host).append("\r\n");
        // Each value of a multi-valued property goes on its own header line.
        for (Map.Entry<String, List<String>> h : requestHeaders.entrySet()) {
            for (String v : h.getValue()) {
                sb.append(h.getKey()).append(": ").append(v).append("\r\n");
            }
        }
        byte[] data = body.toByteArray();
        // Content-Length is written whenever doOutput is set, even when the body is empty (0).
        if (doOutput) {
            sb.append("Content-Length: ").append(data.length).append("\r\n");
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        request.write(data);

        String cmd = host + url.getPath();
        int timeout = getConnectTimeout() + getReadTimeout();
        // Example: a connect timeout of 5000 and a read timeout of 10000 give 15000 for the
        // service, and send() waits at most 45000 ms.
        timeout = timeout == 0 ? 60000 : timeout;
        WnsClientLog.i("WnsHttpUrlConnection", "***   WNS_HTTP Request  cmd=" + cmd + " len=" + request.size() + "   ***");
        synchronized (lock) {
            service.sendRequest(cmd, timeout, request.toByteArray(), new HttpTransferCallback(this, cmd));
            long end = System.currentTimeMillis() + timeout + 30000L;
            try {
                // After each wake-up the loop re-checks answer and recomputes the time left, so an
                // early wake-up does not shorten the wait.
                for (long left = timeout + 30000L; answer == null && left > 0; left = end - System.currentTimeMillis()) {
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and execute() caches this exception as the
                // failure.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while waiting for the channel");
            }
        }
        // Without a reply by the deadline, the synthetic 503 answer carrying result 528 is parsed
        // instead.
        parse(answer != null ? answer : buildErrorResponse(528).getBytes());
    }

    private void parse(byte[] raw) throws IOException {
        int end = indexOf(raw, "\r\n\r\n", 0);
        if (end < 0) {
            throw new ProtocolException("no HTTP answer over the channel (" + raw.length + " bytes)");
        }
        // ISO-8859-1 maps each byte to exactly one char, so header offsets match the byte array.
        String[] lines = new String(raw, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
        // Limiting the split to three parts keeps a reason phrase that contains spaces. For
        // example, "HTTP/1.1 404 Not Found" gives code 404 and message "Not Found".
        String[] status = lines[0].split(" ", 3);
        try {
            // A missing status code (index error) and a non-numeric one both end up as a
            // ProtocolException.
            code = Integer.parseInt(status[1]);
        } catch (RuntimeException e) {
            throw new ProtocolException("bad status line: " + lines[0]);
        }
        message = status.length > 2 ? status[2].trim() : "";
        headers.add(new String[]{null, lines[0]});
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines with no colon, or a colon in first position, are skipped.
            if (colon > 0) {
                headers.add(new String[]{lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
            }
        }
        byte[] rest = Arrays.copyOfRange(raw, end + 4, raw.length);
        String length = header("Content-Length");
        // Chunked encoding takes precedence over Content-Length. A body longer than Content-Length
        // is cut down to that length; a shorter one is kept as it is.
        if ("chunked".equalsIgnoreCase(header("Transfer-Encoding"))) {
            content = dechunk(rest);
        } else if (length != null) {
            content = Arrays.copyOf(rest, Math.min(rest.length, Integer.parseInt(length)));
        } else {
            content = rest;
        }
    }

    private static byte[] dechunk(byte[] b) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int eol = indexOf(b, "\r\n", pos);
            if (eol < 0) {
                throw new ProtocolException("bad chunked body");
            }
            // A chunk size is hex and may carry an extension after ';'. Example:
            // "5\r\nhello\r\n0\r\n\r\n" yields "hello", and any trailers after the zero chunk are
            // ignored.
            int n = Integer.parseInt(new String(b, pos, eol - pos, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            if (n == 0) {
                return out.toByteArray();
            }
            if (eol + 2 + n > b.length) {
                throw new ProtocolException("chunked body cut short");
            }
            out.write(b, eol + 2, n);
            // Skips the CRLF after each chunk's data without checking those bytes.
            pos = eol + 2 + n + 2;
        }
    }

    private static int indexOf(byte[] b, String what, int from) {
        byte[] w = what.getBytes(StandardCharsets.ISO_8859_1);
        // Plain byte-by-byte search; returns -1 when there are fewer bytes left than the pattern
        // needs.
        for (int i = from; i <= b.length - w.length; i++) {
            int j = 0;
            while (j < w.length && b[i + j] == w[j]) {
                j++;
            }
            if (j == w.length) {
                return i;
            }
        }
        return -1;
    }

    /** The last value of a header (name in any case), or null. */
    private String header(String name) {
        // Searching from the end makes the last value win. Stopping before index 0 skips the
        // status entry, whose name is null.
        for (int i = headers.size() - 1; i > 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                return headers.get(i)[1];
            }
        }
        return null;
    }

    /**
     * Getters that cannot throw use this method; the failure stays cached and execute() rethrows
     * it on the next call.
     */
    private boolean answered() {
        try {
            execute();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (!doOutput) {
            throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
        }
        // Once the reply is parsed, the body can no longer be written.
        if (content != null) {
            throw new ProtocolException("the request has already been sent");
        }
        return body;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        execute();
        // 404 and 410 raise FileNotFoundException and other codes of 400 and above raise
        // IOException. The body stays readable through getErrorStream().
        if (code >= 400) {
            throw code == 404 || code == 410 ? new FileNotFoundException(url.toString())
                    : new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
        }
        return new ByteArrayInputStream(content);
    }

    @Override
    public InputStream getErrorStream() {
        // getErrorStream never sends the request; it returns null until a reply has been parsed.
        return content != null && code >= 400 ? new ByteArrayInputStream(content) : null;
    }

    @Override
    public int getResponseCode() throws IOException {
        execute();
        return code;
    }

    @Override
    public String getResponseMessage() throws IOException {
        execute();
        return message;
    }

    @Override
    public String getHeaderField(String name) {
        return answered() ? header(name) : null;
    }

    @Override
    public String getHeaderFieldKey(int n) {
        // Index 0 returns a null key and the status line.
        return answered() && n < headers.size() ? headers.get(n)[0] : null;
    }

    @Override
    public String getHeaderField(int n) {
        return answered() && n < headers.size() ? headers.get(n)[1] : null;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // The status line is stored under the null key. LinkedHashMap keeps arrival order,
        // repeated names collect their values in order, and keys are case-sensitive here.
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (answered()) {
            for (String[] h : headers) {
                if (!map.containsKey(h[0])) {
                    map.put(h[0], new ArrayList<String>());
                }
                map.get(h[0]).add(h[1]);
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Nothing is held open once the reply is read, so disconnect has nothing to release.
     */
    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
