package com.meltario.freewaysdk.android;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.core.lib.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The VPN's packet sink. Each outgoing packet read from the tun interface is handed to
 * {@link #passData} with the uid of the app that sent it, and its bytes are counted for that uid.
 * {@link #collectData()} hands the counts gathered since the previous call to the stats code and
 * starts them again from zero. Relaying the packets to the network is not part of this sink, so
 * passed packets are counted and then dropped.
 */
public class NativeDataSink {

    private static final String TAG = "NativeDataSink";

    /**
     * Bytes of one uid since the last collection: rbytes received (down), tbytes transmitted (up).
     */
    public static class Feed {
        public int uid;
        public int rbytes;
        public int tbytes;

        Feed(int uid) {
            this.uid = uid;
        }
    }

    /**
     * Shared by every sink, since collectData is static; guarded by itself.
     */
    private static final Map<Integer, Feed> feeds = new LinkedHashMap<Integer, Feed>();

    private volatile boolean open;

    public NativeDataSink() {
    }

    /**
     * Binds the sink to the tun interface the service has just established.
     */
    public void init(VpnService service, ParcelFileDescriptor tun, short mtu) {
        open = true;
        Logger.debug(TAG, "init: mtu = " + mtu);
    }

    /**
     * Counts one outgoing packet of {@code size} bytes for {@code uid} (0 when the app is unknown).
     * The packet is in {@code packet} from position 0; {@code supportedApp} tells whether the app
     * is a sponsored one. Packets passed after {@link #close()}, or before {@link #init}, are not
     * counted.
     */
    public void passData(int uid, int srcPort, ByteBuffer packet, short size, boolean supportedApp) {
        if (!open || size <= 0) {
            return;
        }
        synchronized (feeds) {
            Feed feed = feeds.get(uid);
            if (feed == null) {
                feed = new Feed(uid);
                feeds.put(uid, feed);
            }
            feed.tbytes += size;
        }
    }

    /**
     * Stops counting. The tun descriptor belongs to the tunnel, which closes it.
     */
    public void close() throws IOException {
        open = false;
    }

    /**
     * The per-uid counts since the previous call, in the order the uids were first seen, or an
     * empty array when nothing was counted.
     */
    public static Feed[] collectData() {
        synchronized (feeds) {
            Feed[] collected = feeds.values().toArray(new Feed[0]);
            feeds.clear();
            return collected;
        }
    }
}
