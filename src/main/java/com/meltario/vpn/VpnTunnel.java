/*
 * Builds the VPN interface, connects to the VPN server and carries packets between them. configure
 * fills the VpnService.Builder from a parameter string and the config, then establishes the tun
 * descriptor and may start a NativeDataSink on it. connect opens a protected SocketChannel to the
 * server, switches it to non-blocking and may send a proxy request. readTunnel and writeTunnel use
 * that socket, while readTun and writeTun use the descriptor and open their streams on first use.
 * close releases these; it and the read, write, configure and connect methods are synchronized on
 * the instance, so they never run at once.
 */
package com.meltario.vpn;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.vpn.base.VpnConfig;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * Establishes the VPN interface through the {@link VpnService.Builder}, connects the protected
 * tunnel socket and reads and writes packets on both.
 */
class VpnTunnel {
    /**
     * Static, so it is shared by all instances; configure reads only its profile name for the
     * session label.
     */
    static com.meltario.vpn.base.VpnController baseController;
    private final VpnService service;
    /**
     * configure adds each setting to this builder before calling establish.
     */
    private final VpnService.Builder builder;
    /**
     * Set by configure, null when establish fails; close(false) closes it and sets it to null.
     */
    private ParcelFileDescriptor tunDescriptor;
    /**
     * The tun streams open on first use and are set back to null by close(false), so the next read
     * or write reopens them from the current descriptor.
     */
    private FileOutputStream tunOutput;
    private SocketChannel tunnelChannel;
    private ParcelFileDescriptor.AutoCloseInputStream tunInput;
    private FileChannel tunInputChannel;
    /**
     * Created only by configure, and close does not clear it.
     */
    private NativeDataSink dataSink;

    public VpnTunnel(VpnService service, VpnService.Builder builder) {
        this.service = service;
        this.builder = builder;
    }

    @SuppressLint("NewApi")
    public synchronized boolean configure(String parameters, String interceptor)
            throws IOException {

        short netMTU = 1500;
        // Default network settings in the VPN client world
        String netAddress = "10.0.0.2";
        int netMask = 32;
        String netRoute = "0.0.0.0";
        int routeLen = 0;
        String dnsServer = "8.8.8.8";
        // Space separated entries of comma separated fields; the first letter selects the setting
        if (parameters != null) {
            // "m,1400 s,corp" sets the MTU to 1400 and adds the search domain corp; only the first
            // character is checked, so "mtu,1400" works the same.
            String[] args = parameters.split(" ");
            for (String parameter : args) {
                if (TextUtils.isEmpty(parameter)) {
                    continue;
                }

                try {
                    String[] fields = parameter.split(",");
                    // Unknown letters are ignored; an empty first field or a missing field throws
                    // an index exception, and a non-number throws NumberFormatException.
                    switch (fields[0].charAt(0)) {
                        case 'm':
                            netMTU = Short.parseShort(fields[1]);
                            break;
                        case 'a':
                            netAddress = fields[1];
                            netMask = Integer.parseInt(fields[2]);
                            break;
                        case 'r':
                            netRoute = fields[1];
                            routeLen = Integer.parseInt(fields[2]);
                            break;
                        case 'd':
                            dnsServer = fields[1];
                            break;
                        case 's':
                            // Search domains go straight to the builder, unlike the other
                            // settings, which are applied after parsing.
                            builder.addSearchDomain(fields[1]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any parse failure turns into an IllegalArgumentException that names the
                    // whole entry.
                    throw new IllegalArgumentException("Bad parameter: " +
                            parameter);
                }

            }
        }

        // getByName throws UnknownHostException, which is an IOException, when the address cannot
        // be resolved.
        builder.addAddress(InetAddress.getByName(netAddress), netMask);

        // Restrict the tunnel to the whitelisted apps
        if (VpnConfig.isVerbose()) {
            // Once any allowed application is added, only those apps use the VPN; names that are
            // not installed are printed and skipped.
            List<String> whitelist = VpnConfig.getRoutes();
            if (whitelist != null) {
                final int l = whitelist.size();
                if (l > 0) {
                    for (int i = 0; i < l; i++) {
                        try {
                            builder.addAllowedApplication(whitelist.get(i));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        builder.addRoute(netRoute, routeLen);
        builder.addDnsServer(dnsServer);
        builder.setMtu(netMTU);

        // The controller's profile name is used if there is one, otherwise the app name.
        String s = null;
        if (baseController != null)
            s = baseController.getProfileName();
        if (s == null)
            s = VpnConfig.getAppName();
        builder.setSession(s);

        // establish returns null when the VPN permission is missing or has been revoked.
        tunDescriptor = builder.establish();

        if (tunDescriptor != null) {
            // The sink is created only for an established interface and when auto-reconnect is on
            // or verbose mode is off.
            if (VpnConfig.isAutoReconnect() || !VpnConfig.isVerbose()) {
                dataSink = new NativeDataSink();
            }
        }

        if (dataSink != null) {
            // A sink kept from an earlier configure is initialised again with the new descriptor.
            dataSink.init(FreewayDataflexEnterpriseVpnService.getInstance(), tunDescriptor,
                    netMTU);
        }

        return (tunDescriptor != null);
    }

    /**
     * Connects to the server through a newly opened, protected socket.
     *
     * @throws IOException
     */
    public synchronized boolean connect(ConnectionConfig config) throws IOException {
        // The port is a string; a non-numeric port throws NumberFormatException.
        final InetSocketAddress host = new InetSocketAddress(config.host,
                Integer.parseInt(config.port));
        tunnelChannel = SocketChannel.open();
        // protect() keeps this socket outside the VPN, so its own traffic does not loop back into
        // the tunnel.
        tunnelChannel.socket().setKeepAlive(true);

        // Make sure to protect the new socket
        if (!service.protect(tunnelChannel.socket())) {
            throw new IllegalStateException("Cannot protect the tunnel");
        }

        // The channel is still blocking here, so connect either returns true or throws.
        boolean result = tunnelChannel.connect(host);
        if (result) // Connection OK
        {
            // From here on reads can return 0, so the proxy handshake and readTunnel have to
            // handle empty reads.
            tunnelChannel.configureBlocking(false);
            if (config.useProxy) {
                Logger.info("SynVpn", "Connecting via proxy.");
                sendProxyHandshake();
            }
        }
        return result;
    }

    /*
     * Sends the proxy connect request and logs the proxy's reply.
     */
    private void sendProxyHandshake() throws IOException {

        // The buffer is at least as large as the request and grows while the reply fills it.
        byte[] request = VpnConfig.buildConnectRequest().getBytes();
        ByteBuffer b = ByteBuffer.allocate(Math.max(100, request.length));
        int i = 0;
        byte ba[];

        // Reset
        ((Buffer) b).clear();
        // getBytes() uses the platform default charset; the write loop repeats because a
        // non-blocking write may be partial.
        b.put(request);
        ((Buffer) b).flip();
        while (b.hasRemaining()) {
            tunnelChannel.write(b);
        }
        ((Buffer) b).clear();
        // Spins while reads return 0. A full buffer is enlarged and read again.
        while (i <= 0) {
            // An end of stream before any reply is an IOException.
            i = tunnelChannel.read(b);
            if (i == -1) {
                throw new IOException("proxy: connection closed");
            }
        }
        while (i > 0 && !b.hasRemaining()) {
            // With capacity 100 and a read that fills it, a 200-byte buffer gets the 100 bytes and
            // is read into again; a read that leaves room, returns 0 or returns -1 ends the loop.
            ByteBuffer n = ByteBuffer.allocate(b.capacity() * 2);
            ((Buffer) b).flip();
            n.put(b);
            b = n;
            i = tunnelChannel.read(b);
        }
        ((Buffer) b).flip();
        // The reply is copied out and logged with the default charset.
        ba = new byte[b.limit()];
        b.get(ba, 0, ba.length);
        Logger.info("SynVpn", new String(ba));
    }

    /**
     * Closes the tunnel socket, and also the tun streams and descriptor unless {@code b} is set.
     */
    public synchronized void close(boolean b) {
        // Skipping the tun part keeps the interface open while only the server socket is dropped.
        if (!b) {

            // Streams
            VpnUtils.closeQuietly(tunInputChannel);
            // Each closed resource is set to null so the null checks in the read and write methods
            // notice it.
            tunInputChannel = null;
            VpnUtils.closeQuietly(tunInput);
            tunInput = null;
            VpnUtils.closeQuietly(tunOutput);
            tunOutput = null;

            // Descriptor
            VpnUtils.closeQuietly(tunDescriptor);
            tunDescriptor = null;

        }
        // Socket
        VpnUtils.closeQuietly(tunnelChannel);
        // Always closed, so readTunnel and writeTunnel throw until connect runs again.
        tunnelChannel = null;
    }

    // ===== Network read
    public synchronized int readTunnel(ByteBuffer bb) throws IOException {
        // Throws before connect or after close.
        if (tunnelChannel == null) {
            throw new IOException("tunnel: read error");
        }

        // Non-blocking, so 0 means no data yet rather than a closed socket.
        int i = tunnelChannel.read(bb);
        if (i > 0) {
            Logger.info("SynVpn", "VPN socket received bytes : " + i);
        }

        // End of stream: the server closed the tunnel, so the reader's failure path disconnects.
        if (i == -1) {
            throw new IOException("tunnel: connection closed");
        }

        return i;

    }

    // ===== Network write
    public synchronized void writeTunnel(ByteBuffer bb) throws IOException {
        if (tunnelChannel == null) {
            throw new IOException("tunnel: write error");
        }

        // The channel is non-blocking after connect, so a write may take only part of the buffer.
        while (bb.hasRemaining()) {
            // Loops with no wait while the socket send buffer is full.
            tunnelChannel.write(bb);
        }
    }

    // ===== Tun write
    public synchronized void writeTun(byte[] b, int init, int offset) throws IOException {
        // The stream opens on first use from the descriptor, which must exist and be valid.
        if (tunOutput == null) {
            if (tunDescriptor == null) {
                throw new IOException("tun: write error 1 - null tun interface");
            }

            FileDescriptor f = tunDescriptor.getFileDescriptor();
            if (!f.valid()) {
                throw new IOException("tun: write error 2 - Invalid in fd");
            }

            tunOutput = new FileOutputStream(f);
        }

        // init is the start index and offset the byte count, as FileOutputStream.write takes them.
        tunOutput.write(b, init, offset);
        tunOutput.flush();
    }

    // ===== Tun read
    public synchronized int readTun(ByteBuffer bb) throws IOException {

        // Opens on first use; the descriptor must be set and valid.
        if (tunInput == null) {
            if (tunDescriptor == null) {
                throw new IOException("tun: read error 1 - null tun interface");
            }

            FileDescriptor fd = tunDescriptor.getFileDescriptor();
            if (!fd.valid()) {
                throw new IOException("tun: read error 2 - Invalid in fd");
            }

            // Closing this stream also closes the ParcelFileDescriptor it wraps.
            tunInput = new ParcelFileDescriptor.AutoCloseInputStream(tunDescriptor);
            tunInputChannel = tunInput.getChannel();
        }
        // A -1 result means the tun interface is gone and becomes an IOException.
        int i = tunInputChannel.read(bb);

        if (i > 0) {
            Logger.info("SynVpn", "Tun Socket read bytes : " + i);
        }

        if (i == -1) {
            throw new IOException("tun: read error 3 - tun socket error");
        }

        return i;

    }

    /**
     * A failed close is printed and the sink reference is kept.
     */
    public void closeDataSink() {
        try {
            if (dataSink != null) {
                dataSink.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until configure has created a sink.
     */
    public NativeDataSink getDataSink() {
        return dataSink;
    }

}
