package com.meltario.vpn.base;

/**
 * Listener interface for VPN toggle events.
 */
public interface ToggleListener {

    /**
     * Called when the VPN toggle state has changed.
     *
     * @param enabled true if enabled, false otherwise
     */
    void onToggle(boolean enabled);
}
