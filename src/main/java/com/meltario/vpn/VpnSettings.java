/*
 * Mutable holder for the VPN's active and reconnecting flags, the chosen username and server, and
 * the current network's DNS servers.
 */
package com.meltario.vpn;

public class VpnSettings {

	private boolean active;
	private boolean reconnecting;
	private String username;
	private String server;
	private String primaryDns;
	private String secondaryDns;

	public VpnSettings() {
		// Username and server start as empty strings, so their getters return "" rather than null
		// before being set; the DNS fields stay null until set.
		this.username = "";
		this.server = "";
	}
	
	public boolean getActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getReconnecting() {
		return this.reconnecting;
	}
	
	public void setReconnecting(boolean reconnecting) {
		this.reconnecting = reconnecting;
	}
	
	public String getServer() {
		return this.server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * DNS servers of the current network, as the app read them.
	 */
	public void setPrimaryDns(String primaryDns) {
		this.primaryDns = primaryDns;
	}

	/**
	 * Like the primary DNS, the secondary DNS can be set here but has no getter in this class.
	 */
	public void setSecondaryDns(String secondaryDns) {
		this.secondaryDns = secondaryDns;
	}

}
