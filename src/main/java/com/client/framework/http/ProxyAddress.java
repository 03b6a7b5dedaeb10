package com.client.framework.http;

/** Host and port of an HTTP proxy that a {@link Request} is tunnelled through. */
public class ProxyAddress {

    private final String host;
    private final int port;

    public ProxyAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
