package com.meltario.vpn.base;

/**
 * Listener interface for VPN state change events.
 */
public interface VpnEventListener {

    /**
     * Called when the VPN state has changed.
     */
    void onStateChanged();
}
