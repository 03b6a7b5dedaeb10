package com.meltario.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

/**
 * The host's part of the VPN interface, which Robolectric does not provide: the Builder calls that
 * need Android's address parser (addRoute, addDnsServer with strings), the allowed apps, and
 * establish(), which here gives a tun interface the test can write outgoing packets to. As on
 * Android, the interface's descriptor is non-blocking: a read with no packet waiting returns 0.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    @RealObject
    private VpnService.Builder builder;

    /** The interface established last; its sink is where the apps' packets come from. */
    private static Pipe tun;

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        tun = Pipe.open();
        tun.source().configureBlocking(false);
        return new TunDescriptor(descriptorOf(tun.source()));
    }

    /** An app sends a packet: it is routed to the interface, where the VPN reads it. */
    public static void send(byte[] packet) throws IOException {
        tun.sink().write(ByteBuffer.wrap(packet));
    }

    /**
     * The kernel descriptor behind the pipe's read end. The JDK keeps it to itself, so it is read
     * through sun.misc.Unsafe (exported by jdk.unsupported).
     */
    private static FileDescriptor descriptorOf(Pipe.SourceChannel source) throws IOException {
        try {
            Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
            Field instance = unsafeType.getDeclaredField("theUnsafe");
            instance.setAccessible(true);
            Object unsafe = instance.get(null);
            Method offsetOf = unsafeType.getMethod("objectFieldOffset", Field.class);
            Method getObject = unsafeType.getMethod("getObject", Object.class, long.class);
            long offset = (Long) offsetOf.invoke(unsafe, source.getClass().getDeclaredField("fd"));
            return (FileDescriptor) getObject.invoke(unsafe, source, offset);
        } catch (ReflectiveOperationException e) {
            throw new IOException("No descriptor for the tun interface", e);
        }
    }

    /** The interface's descriptor; closing it is the VPN's part, the pipe stays the test's. */
    private static class TunDescriptor extends ParcelFileDescriptor {
        private final FileDescriptor fd;

        TunDescriptor(FileDescriptor fd) {
            super((ParcelFileDescriptor) null);
            this.fd = fd;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Override
        public void close() {
        }
    }
}
