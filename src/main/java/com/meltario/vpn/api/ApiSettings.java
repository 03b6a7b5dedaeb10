package com.meltario.vpn.api;

/**
 * Base address and scheme of the server that ServerClient talks to. The endpoint is a host
 * followed by the API path, without a scheme, e.g. "api.example/scspsd/v2/".
 */
public class ApiSettings {

    private static volatile String endpoint;

    private static volatile boolean https = true;

    public static void setEndpoint(String value) {
        endpoint = value;
    }

    public static String getEndpoint() {
        return endpoint;
    }

    public static void setHttps(boolean value) {
        https = value;
    }

    public static boolean isHttps() {
        return https;
    }
}
