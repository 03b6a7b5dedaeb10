package com.meltario.vpn.state;

/**
 * This enumeration defines the overall state of the VPN library itself.
 *
 */
public enum VpnState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    FAILED,
    DELETED;

    /**
     * Derives a one-based code for this enumeration.
     * @return The ordinal of the referenced enumeration plus one.
     */
    public int getCode() {
        // Codes run from 1 for IDLE to 6 for DELETED, so reordering the constants changes every
        // code.
        return ordinal() + 1;
    }
}
