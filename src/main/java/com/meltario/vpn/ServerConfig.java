/*
 * Mutable holder for one server's host, name, port, MTU, timeout and flags with plain getters and
 * setters; nothing is validated, so unset ints read as 0 and unset strings as null.
 */
package com.meltario.vpn;

class ServerConfig {
	private String host;
	private String name;
	private int port;
	private int mtu;
	private int timeout;
	private int flags;
	
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getMtu() {
		return mtu;
	}
	public void setMtu(int mtu) {
		this.mtu = mtu;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
