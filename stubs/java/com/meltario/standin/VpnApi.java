/*
 * Part of the backend stand-in (see BackendServer): the VPN's usage stats, session state and manifest.
 */
package com.meltario.standin;

final class VpnApi {

    private VpnApi() {
    }

    static void register(BackendServer server) {
    }
}
