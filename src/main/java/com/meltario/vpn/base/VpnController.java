package com.meltario.vpn.base;

/**
 * Interface for VPN connection control.
 */
public interface VpnController {

    /**
     * Returns the profile name.
     */
    String getProfileName();

    /**
     * Passes the controller of the VPN service that has started.
     *
     * @param controller the service's controller
     */
    void setState(com.meltario.vpn.VpnController controller);

    /**
     * Sets whether the VPN is enabled.
     *
     * @param enabled true to enable, false to disable
     */
    void setEnabled(boolean enabled);
}
