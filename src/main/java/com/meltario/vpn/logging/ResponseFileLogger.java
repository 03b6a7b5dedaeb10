package com.meltario.vpn.logging;

import com.meltario.vpn.base.VpnConfig;

/**
 * Switches the response file of the VPN library on or off and names it. While it is on, each
 * successful usage upload is appended, with its JSON, to that file in the app's own files folder.
 */
public class ResponseFileLogger {

    public static void setEnabled(boolean enabled) {
        VpnConfig.setTunnelReady(enabled);
    }

    public static void setFileName(String fileName) {
        VpnConfig.setTunnelId(fileName);
    }
}
