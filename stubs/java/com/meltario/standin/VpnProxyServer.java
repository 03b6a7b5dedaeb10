/*
 * Stand-in for the VPN's tunnel server and the carrier proxy in front of it, which can't be had
 * here. One TCP server on the loopback interface speaking the VPN's handshake:
 * - through the proxy, the client first asks for the tunnel with an HTTP CONNECT request (LF line
 *   ends, ended by an empty line) and gets "HTTP/1.1 200 OK" alone, before any frame;
 * - the client then sends its auth frame: a big-endian u16 length, a 0x00 control byte and the
 *   account secret;
 * - a client with the right secret gets the tunnel's parameters in the same framing, as
 *   "m,<mtu> a,<address>,32 r,0.0.0.0,0 d,<dns> s,<search domain>", with an address of its own from
 *   10.0.0.0/24 that is free again once it disconnects; a wrong secret closes the connection.
 * Packets are not relayed. The app reaches it through its VPN server settings (setVpnIp,
 * setVpnPort, setVpnSecret).
 *
 * Run alone: java ... com.meltario.standin.VpnProxyServer [port] [secret]
 */
package com.meltario.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VpnProxyServer {

    private static final int MTU = 1400;
    private static final String DNS = "10.0.0.1";
    private static final String SEARCH_DOMAIN = "vpn.example";

    private final String secret;
    /** The address each connected client was given, by its last byte. */
    private final Map<Integer, Socket> sessions = new TreeMap<Integer, Socket>();
    /** The targets asked for with CONNECT, in order. */
    private final List<String> connectTargets = new ArrayList<String>();
    private ServerSocket serverSocket;

    public VpnProxyServer(String secret) {
        this.secret = secret;
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static VpnProxyServer start(int port, String secret) throws IOException {
        VpnProxyServer server = new VpnProxyServer(secret);
        server.listen(port);
        return server;
    }

    public void listen(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "vpn-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on 127.0.0.1:" + getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        synchronized (this) {
            for (Socket client : sessions.values()) {
                client.close();
            }
        }
    }

    /** The tunnel addresses given to the clients connected now. */
    public synchronized List<String> sessionAddresses() {
        List<String> addresses = new ArrayList<String>();
        for (Integer host : sessions.keySet()) {
            addresses.add("10.0.0." + host);
        }
        return addresses;
    }

    /** The host:port targets clients asked the proxy for. */
    public synchronized List<String> connectTargets() {
        return new ArrayList<String>(connectTargets);
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread session = new Thread(() -> serve(client), "vpn-proxy-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Integer host = null;
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] first = new byte[1];
            in.readFully(first);
            if (first[0] == 'C') {
                String request = "C" + readHeaders(in);
                String target = request.split("\\s+")[1];
                synchronized (this) {
                    connectTargets.add(target);
                }
                log("CONNECT " + target);
                out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                first = null;
            }
            byte[] frame = readFrame(in, first);
            String offered = new String(frame, 1, frame.length - 1, StandardCharsets.US_ASCII).trim();
            if (!secret.equals(offered)) {
                log("auth refused");
                return;
            }
            host = assignAddress(socket);
            String params = "m," + MTU + " a,10.0.0." + host + ",32 r,0.0.0.0,0 d," + DNS + " s," + SEARCH_DOMAIN;
            byte[] reply = ("\0" + params).getBytes(StandardCharsets.US_ASCII);
            out.writeShort(reply.length);
            out.write(reply);
            out.flush();
            log("auth accepted: 10.0.0." + host);
            // Nothing is relayed: the tunnel stays open until the client closes it.
            while (in.read() != -1) {
                // packets from the client are dropped
            }
        } catch (IOException e) {
            log("session ended: " + e.getMessage());
        } finally {
            if (host != null) {
                synchronized (this) {
                    sessions.remove(host);
                }
            }
        }
    }

    /** The rest of an HTTP request head, up to its empty line (LF or CRLF line ends). */
    private static String readHeaders(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String text = head.toString("US-ASCII");
            if (text.endsWith("\n\n") || text.endsWith("\r\n\r\n")) {
                return text;
            }
        }
        throw new IOException("connection closed inside the CONNECT request");
    }

    /** One frame: a u16 length, then that many bytes; firstByte is the length's high byte if read. */
    private static byte[] readFrame(DataInputStream in, byte[] firstByte) throws IOException {
        int high = firstByte != null ? firstByte[0] & 0xFF : in.readUnsignedByte();
        int length = (high << 8) | in.readUnsignedByte();
        if (length < 1) {
            throw new IOException("empty frame");
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        return frame;
    }

    private synchronized int assignAddress(Socket socket) throws IOException {
        for (int host = 2; host < 255; host++) {
            if (!sessions.containsKey(host)) {
                sessions.put(host, socket);
                return host;
            }
        }
        throw new IOException("no tunnel address left");
    }

    private static void log(String line) {
        System.out.println("[vpn-proxy] " + line);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, args.length > 1 ? args[1] : "test");
        Thread.currentThread().join();
    }
}
