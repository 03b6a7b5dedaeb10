package com.client.framework.http;

import android.net.VpnService;

import com.core.lib.net.VpnServiceRegistry;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.message.BasicNameValuePair;

/**
 * Opens the connected sockets that {@link RequestQueue} speaks HTTP over. The instance registered
 * under {@code ConnectionFactory.class} in the ServiceLocator is used; subclasses change how
 * sockets are made.
 */
public class ConnectionFactory implements ServiceLocator.ServiceModule {

    /** Collects the extra headers of a request; handed to {@link Request#addHeaders(Object)}. */
    public interface HeaderBuilder {
        void addHeader(BasicNameValuePair header);
    }

    private static final String TAG = "ConnectionFactory";
    static final int CONNECT_TIMEOUT_MS = 30000;
    static final int READ_TIMEOUT_MS = 30000;

    @Override
    public void initialize() {
    }

    /**
     * A socket connected to the request's host: through an HTTP CONNECT tunnel of its proxy when
     * it uses one, else directly. For https the socket is an SSL socket.
     */
    protected Socket createSocket(URI uri, Request<?> request) throws IOException {
        // A channel's socket has its descriptor before connecting, so prepareSocket can protect it.
        Socket socket = SocketChannel.open().socket();
        try {
            prepareSocket(request, uri, socket);
            if (request.usesProxy()) {
                ProxyAddress proxy = request.getProxy();
                socket.connect(new InetSocketAddress(proxy.getHost(), proxy.getPort()), CONNECT_TIMEOUT_MS);
                Socket tunnel = tunnelThroughProxy(socket, uri.getHost(), getPort(uri));
                if (tunnel == null) {
                    throw new IOException("Proxy " + proxy + " refused a tunnel to " + uri.getHost());
                }
                socket = tunnel;
            } else {
                socket.connect(new InetSocketAddress(uri.getHost(), getPort(uri)), CONNECT_TIMEOUT_MS);
            }
            return secure(socket, uri, getPort(uri));
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Asks the proxy on {@code proxy} to open a tunnel to host:port with HTTP CONNECT. Returns the
     * same socket, now carrying the tunnel, or null (socket closed) when the proxy refuses.
     */
    protected Socket tunnelThroughProxy(Socket proxy, String host, int port) throws IOException {
        if (proxy.getSoTimeout() == 0) {
            proxy.setSoTimeout(READ_TIMEOUT_MS);
        }
        String authority = host + ":" + port;
        OutputStream out = proxy.getOutputStream();
        out.write(("CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
        // Read unbuffered: whatever follows the reply belongs to the tunnel.
        InputStream in = proxy.getInputStream();
        int status;
        try {
            status = HttpTransport.parseStatus(HttpTransport.readLine(in));
            HttpTransport.readHeaders(in);
        } catch (IOException e) {
            Logger.debug(TAG, "CONNECT " + authority + " failed: " + e.getMessage());
            proxy.close();
            return null;
        }
        if (status < 200 || status > 299) {
            Logger.debug(TAG, "CONNECT " + authority + " refused: " + status);
            proxy.close();
            return null;
        }
        return proxy;
    }

    /** The URI's explicit port, else 443 for https and 80 otherwise. */
    protected int getPort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Sets the read timeout and, while the app's own VPN tunnel is up, protects the socket so its
     * traffic does not loop into the tunnel. Called before the socket connects.
     */
    protected void prepareSocket(Request<?> request, URI uri, Socket socket) {
        try {
            socket.setSoTimeout(READ_TIMEOUT_MS);
        } catch (SocketException e) {
            Logger.logException(e);
        }
        VpnService vpnService = VpnServiceRegistry.get();
        if (vpnService != null && !vpnService.protect(socket)) {
            Logger.debug(TAG, "Could not protect socket for " + uri.getHost());
        }
    }

    /**
     * For https, layers SSL over a socket that is not an SSL socket yet and checks the server's
     * certificate against the host name. Other sockets are returned as they are.
     */
    static Socket secure(Socket socket, URI uri, int port) throws IOException {
        if (!"https".equalsIgnoreCase(uri.getScheme()) || socket instanceof SSLSocket) {
            return socket;
        }
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, uri.getHost(), port, true);
        sslSocket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.getHost(), sslSocket.getSession())) {
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Certificate does not match " + uri.getHost());
        }
        return sslSocket;
    }
}
