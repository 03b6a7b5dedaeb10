package com.meltario.vpn;

/**
 * Where and how VpnTunnel.connect reaches the VPN server: host and port (the port as text, parsed
 * on connect), whether the server is reached through an HTTP CONNECT proxy, and the auth payload
 * that is sent once the socket is up.
 */
public class ConnectionConfig {
	final String host;
	final String port;
	final byte[] payload;
	final boolean useProxy;
	/**
	 * The account secret as text. The payload carries the same bytes.
	 */
	final String secret;

	public ConnectionConfig(String host, String port, byte[] payload, boolean useProxy) {
		this.host = host;
		this.port = port;
		this.payload = payload;
		this.useProxy = useProxy;
		this.secret = (payload != null) ? new String(payload) : null;
	}
}
