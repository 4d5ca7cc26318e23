/*
 * Supplies WnsHttpSocket instances to an Apache HTTP client, so its requests travel through the
 * given WnsService instead of a network connection.
 */
package ralraro.socket;

import com.tencent.wns.client.inte.WnsService;

import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WnsSocketFactory implements SocketFactory {

    private WnsService wnsService;

    public WnsSocketFactory(WnsService wns) {
        wnsService = wns;
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) {
        if (socket instanceof WnsHttpSocket) {
            // No connection is made. The socket's timeout becomes the sum of the two configured
            // timeouts, for example 30000 + 10000 = 40000 ms, and 0 + 0 makes sendToWns use its
            // 60000 ms default. Any other socket is returned untouched.
            long soTimeout = HttpConnectionParams.getSoTimeout(params); // 一次请求的超时
            long connTimeout = HttpConnectionParams.getConnectionTimeout(params);// 获取连接的超时

            long timeout = soTimeout + connTimeout;
            ((WnsHttpSocket) socket).setTimeout(timeout);
            return socket;
        }
        return socket;
    }

    @Override
    public Socket createSocket() {
        return new WnsHttpSocket(wnsService);
    }

    @Override
    public boolean isSecure(Socket socket) {
        if (socket == null)
            throw new IllegalArgumentException("Socket may not be null.");
        return false;
    }

}
