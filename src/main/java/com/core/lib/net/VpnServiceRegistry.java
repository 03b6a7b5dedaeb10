package com.core.lib.net;

import android.net.VpnService;

/**
 * Holds the app's running VpnService while its tunnel is up, so the network client can protect
 * its own sockets from being routed into the tunnel. Null when no tunnel is up.
 */
public final class VpnServiceRegistry {

    private static volatile VpnService service;

    private VpnServiceRegistry() {
    }

    public static void set(VpnService vpnService) {
        service = vpnService;
    }

    public static VpnService get() {
        return service;
    }
}
