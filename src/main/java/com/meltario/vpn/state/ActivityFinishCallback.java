package com.meltario.vpn.state;

/**
 * Lets connectVpn finish the caller's activity: after the VPN service has been started, or when
 * the connect request is refused.
 */
public interface ActivityFinishCallback {
    void onFinish();
}
