/*
 * Presents a Socket to an HTTP client without opening any network connection. Bytes the client
 * writes collect in RequestOutputStream, and each flush parses them: an IP Host header is
 * rewritten to a mapped host name and a cmd is chosen. Once the headers and the Content-Length
 * body are complete, the whole raw request goes out through wnsService.sendRequest.
 * ResponseCallback then fills ResponseInputStream, whose read blocks until that data arrives or
 * the wait times out. Both streams share the socket's cmd, host, cgi and timeout fields.
 */
package ralraro.socket;

import android.text.TextUtils;

import ralraro.config.ConfigManager;
import ralraro.config.ConfigParams;

import ralraro.http.HostMapper;

import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.log.WnsClientLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 将非管道类的mobile业务所有报文使用wns管道发送：把httpClient的数据按标准的http包来接收和转发。
 */
public class WnsHttpSocket extends Socket {

    private WnsService wnsService;
    /**
     * Package-visible so ResponseCallback can call setData on it.
     */
    ResponseInputStream responseStream = new ResponseInputStream();

    private RequestOutputStream requestStream = new RequestOutputStream();
    /**
     * cgi and host are filled during parsing and joined into cmd when no wns-http-internal-req-cmd
     * header supplies one.
     */
    private String cgi = "";
    private String host = "";
    String cmd = "";
    private Object lock = new Object();

    /**
     * In milliseconds, set by WnsSocketFactory. A value of 0 makes sendToWns use 60000, and read
     * waits this value plus 30000.
     */
    private long timeout;

    public WnsHttpSocket(WnsService wnsService) {
        this.wnsService = wnsService;
    }

    public String buildErrorResponse(int wnsCode) {
        // Builds a complete HTTP 503 response with an empty body, so the client parses a failure
        // as an ordinary reply. The wns-http-result header carries the code behind it.
        StringBuilder sb = new StringBuilder(512);
        int httpsRespCode = 503;
        sb.append("HTTP/1.1").append(' ').append(httpsRespCode).append(' ').append("Service Unavailable").append(' ').append("\r\n");
        sb.append("wns-http-result: " + wnsCode + "\r\n");
        sb.append("Connection: Close\r\n");
        sb.append("Content-Length: 0\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Single use: the latch opens once, on the first setData, and read blocks until then. Data
     * that comes after the first setData or after the timeout's error response is dropped.
     */
    public class ResponseInputStream extends InputStream {
        private volatile byte[] data = null;
        private int pos = 0;
        private CountDownLatch latch;

        public ResponseInputStream() {
            latch = new CountDownLatch(1);
        }

        public synchronized void setData(byte[] data) {
            if (this.data == null) {
                this.data = data;
            }
            // Counts down even when data was already set, so a waiting reader is always released.
            latch.countDown();
        }

        @Override
        public int read() {
            if (data == null) {
                try {
                    // Waits at most timeout + 30000 ms, for example 50,000 ms for a timeout of
                    // 20,000. An interrupt ends the wait early.
                    latch.await(timeout + 30000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Synchronized with setData so only one of a late response and the error
                    // response is kept. After a timeout or interrupt, error 528 is served.
                    synchronized (this) {
                        if (data == null) {
                            final int netTimeoutCode = 528;
                            data = buildErrorResponse(netTimeoutCode).getBytes();
                        }
                    }
                }

            }
            if (pos < data.length) {
                // Masking to 0..255 keeps byte values from looking like the -1 end-of-stream
                // marker.
                return data[pos++] & 0xff;
            }
            return -1;
        }
    }

    public class RequestOutputStream extends OutputStream {

        // 所属的socket，供回调访问
        final WnsHttpSocket socket = WnsHttpSocket.this;

        /**
         * Holds every byte written, headers and body. rewriteHostHeader can replace it with a copy
         * whose Host line is changed.
         */
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);

        /**
         * bodyStart is the index of the first body byte and stays 0 until the blank line after the
         * headers is read. parsedPos is the index of the last consumed byte, and -1 before any.
         */
        private int bodyStart = 0;//http req body位置
        private int contentLength = 0;
        private int parsedPos = -1;

        private String readLine() {
            String line = null;
            if (bodyStart <= 0) {
                byte[] data = buffer.toByteArray();

                int end = parsedPos + 1;
                // Scans from the byte after parsedPos for an LF preceded by a CR. If none is
                // found, end reaches data.length and no line is returned.
                while (end >= 0 && end < data.length) {
                    if (data[end] == 10 && end - 1 >= 0 && data[end - 1] == 13) {
                        break;
                    }
                    end++;
                }
                if (end > parsedPos + 1 && end < data.length) {
                    // The line includes its CRLF: it runs from parsedPos + 1 through end. For
                    // example, with parsedPos -1 and the LF at index 15, it is 16 characters long.
                    line = new String(data, parsedPos + 1, end - parsedPos);
                }

                String rewritten = rewriteHostHeader(line);
                if (!TextUtils.isEmpty(rewritten)) {
                    // After a Host rewrite the buffer holds the new line in place of the old one,
                    // so parsedPos advances by the new line's length. An unchanged line advances
                    // it to end.
                    parsedPos += rewritten.length();
                    line = rewritten;
                } else if (line != null) {
                    parsedPos = end;
                }

                // A line that is only CRLF ends the headers, and the body starts right after it.
                if ("\r\n".equals(line)) {
                    bodyStart = parsedPos + 1;
                }
            }
            return line;
        }

        private String valueAfter(String line, String tag) {
            int pos = line.indexOf(tag) + tag.length();
            return line.substring(pos).trim();
        }

        private boolean isIpAddress(String host) {
            // Matches a whole dotted quad whose parts are each 0..255, so a host with a port
            // suffix does not match.
            String edge = "(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
            String ip = edge + "\\." + edge + "\\." + edge + "\\." + edge;
            return host.matches(ip);
        }

        private String rewriteHostHeader(String line) {
            if (TextUtils.isEmpty(line)) {
                return null;
            }

            final String tag = "Host:";
            // Host header names match case-insensitively, unlike the headers checked in
            // parseBuffer. Trimming the value also strips the line's CRLF.
            if (line.startsWith(tag) || line.toLowerCase().startsWith(tag.toLowerCase())) {
                String ip = line.substring(tag.length()).trim();
                if (TextUtils.isEmpty(ip)) {
                    WnsClientLog.e("WnsSocket", "get ip address from host header is empty.");
                }
                if (isIpAddress(ip)) {
                    String host = HostMapper.resolveHost(ip);
                    // When the IP has no mapping, a sync of the wns.http.hostmapping config is
                    // requested. Returning null leaves the original line in the buffer.
                    if (TextUtils.isEmpty(host)) {
                        WnsClientLog.e("WnsSocket", "ip address [" + ip + "] corresponding host is empty.hostline = " + line);
                        ConfigParams params = ConfigManager.getInstance().getParams();
                        int DEFAULT_CONFIG_SYNC_INTERVAL_MS = 10000;
                        params.setParam(9, DEFAULT_CONFIG_SYNC_INTERVAL_MS);
                        params.setParam(ConfigParams.KEY_CONFIG_NAME, "wns.http.hostmapping");
                        params.setParam(12, 0);
                        params.setParam(11, 0);
                        ConfigManager.getInstance().setParams(params);
                        //请求hostmapping文件，获取最新hostmaping
                        ConfigManager.getInstance().sync();
                        ConfigManager.getInstance().reload();

                        return null;
                    } else {
                        WnsHttpSocket.this.host = host;
                        StringBuffer sb = new StringBuffer();
                        sb.append(tag).append(' ').append(host).append('\r').append('\n');
                        String hostLine = sb.toString();

                        byte[] data = buffer.toByteArray();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                        // Splices the new Host line into a fresh buffer: the bytes up to
                        // parsedPos, then the new line, then everything after the old line, whose
                        // length includes its CRLF.
                        baos.write(data, 0, parsedPos + 1);
                        baos.write(hostLine.getBytes(), 0, hostLine.length());
                        int rest = parsedPos + 1 + line.length();
                        baos.write(data, rest, buffer.size() - rest);
                        buffer = baos;

                        return hostLine;
                    }
                } else {
                    WnsHttpSocket.this.host = ip;
                    return line;
                }
            }
            return null;
        }

        private void parseBuffer() {
            //分析http请求
            if (bodyStart <= 0) {
                String line = readLine();
                parseRequestLine(line);

                while (!TextUtils.isEmpty(line)) {
                    String s = line.trim();
                    // Chunked bodies and Expect are refused by throwing, because completion is
                    // judged only by Content-Length.
                    if (s.startsWith("Transfer-Encoding:")) {
                        throw new IllegalArgumentException("wns sdk not support Transfer-Encoding  now");
                    } else if (s.startsWith("Expect:")) {
                        throw new IllegalArgumentException("wns sdk not support Expect  now");
                    } else if (s.startsWith("Content-Length:")) {
                        try {
                            contentLength = Integer.valueOf(valueAfter(s, "Content-Length:"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (s.startsWith("wns-http-internal-req-cmd:")) {
                        cmd = valueAfter(s, "wns-http-internal-req-cmd:");
                    }
                    line = readLine();
                }

                //检查下是否结束http req data传递
                if (bodyStart > 0) {
                    if (contentLength > 0) {
                        int bufferLen = buffer.toByteArray().length;
                        int bodyLen = bufferLen - bodyStart;
                        WnsClientLog.d("WnsSocket", "content length=" + contentLength + ",body len=" + bodyLen);
                        // An incomplete body resets all parse state, so the next flush re-reads
                        // the buffer from the start. A Host line already rewritten then holds a
                        // name, not an IP, and is not mapped again.
                        if (bodyLen < contentLength) {
                            WnsClientLog.d("WnsSocket", "not finish http req data,retry later.");
                            //没有结束则需要把值归成没分析过
                            bodyStart = 0;
                            contentLength = 0;
                            parsedPos = -1;
                            return;
                        } else {
                            WnsClientLog.v("WnsSocket", "finish http req data,send request now.");
                        }
                    }

                    // The fallback cmd is host followed by cgi; for example, host "h" and cgi "/q"
                    // give "h/q".
                    if (TextUtils.isEmpty(cmd)) cmd = host + cgi;
                    sendToWns();
                }
            }

        }

        private void sendToWns() {
            final int payloadLimitSize = 200;
            // The whole buffer, request line and headers included, is sent as the payload; only
            // its first 200 bytes are logged.
            byte[] buff = buffer.toByteArray();
            String payload = buff != null ? new String(buff, 0, buff.length > payloadLimitSize ? payloadLimitSize : buff.length) : "";

            if (buff != null) {
                WnsClientLog.i("WnsSocket", "***   WNS_HTTP Request Begin: cmd=" + cmd + ",content len=" + buff.length + ",content=" + payload + ".");
            } else {
                WnsClientLog.i("WnsSocket", "***   WNS_HTTP Request Begin: cmd=" + cmd + ",content len=" + "0");
            }

            final int defaultSendRequestTimeout = 60000;
            // A timeout of 0 means the factory found no timeouts, so 60000 ms is used. The long
            // value is narrowed to int.
            wnsService.sendRequest(cmd, timeout == 0 ? defaultSendRequestTimeout : (int) timeout, buff, new ResponseCallback(this));
        }

        private void parseRequestLine(String line) {
            if (TextUtils.isEmpty(line)) {
                WnsClientLog.e("WnsSocket", "dealCgi param is empty");
            } else {
                try {
                    //GET /cgi?key=value HTTP/1.1

                    int startPos = line.indexOf(' ');
                    // Tracing the sample: the path runs from after the first space to the second
                    // space and is cut short at "?", giving "/cgi".
                    int endPos = line.indexOf(' ', startPos + 1);

                    int pos = line.indexOf("?", startPos + 1);
                    if (pos > 0 && endPos > pos) {
                        endPos = pos;
                    }

                    // Without a space, or with nothing between the spaces, cgi keeps its previous
                    // value.
                    if (startPos + 1 < endPos && startPos + 1 > 0) {
                        cgi = line.substring(startPos + 1, endPos);
                    }
                } catch (Exception e) {
                    WnsClientLog.e("WnsSocket", "line [" + line + "], exception err: " + e.toString());
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Flushing here sends a request the client never flushed. Closing before the header
            // block is complete throws.
            super.close();
            flush();
            if (bodyStart <= 0) {
                throw new IllegalArgumentException("there is no http head?");
            }
        }

        @Override
        public void flush() {
            WnsClientLog.d("WnsSocket", "flush! do parseBuf now.");
            parseBuffer();
        }

        @Override
        public void write(int oneByte) {
            // Only buffers the byte; nothing is parsed or sent until flush.
            buffer.write(oneByte);
        }

    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public InputStream getInputStream() {
        return responseStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return requestStream;
    }
}
