package com.meltario.vpn.base;

import com.meltario.vpn.VpnEvent;

/**
 * Interface for VPN connection control.
 */
public interface VpnController {

    /**
     * Returns the profile name.
     */
    String getProfileName();

    /**
     * Passes a VPN event.
     *
     * @param event the VPN event
     */
    void setState(VpnEvent event);

    /**
     * Sets whether the VPN is enabled.
     *
     * @param enabled true to enable, false to disable
     */
    void setEnabled(boolean enabled);
}
