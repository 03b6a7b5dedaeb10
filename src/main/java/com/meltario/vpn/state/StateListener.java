package com.meltario.vpn.state;

/**
 * This interface defines a callback that those who wish to monitor the VPN library state can provide an implementation for.
 * State changes are delivered on the main thread.
 *
 */
public interface StateListener {
    /**
     * Called when the current state of the VPN library changes, so clients can react accordingly.
     * @param state The new state of the VPN library.
     */
    void onStateChanged(VpnState state);
}
