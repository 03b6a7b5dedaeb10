// Stand-in for Google Play services' connection result (com.google.android.gms.common
// .ConnectionResult), which can't be had here: why the GoogleApiClient stand-in could not connect.
package com.google.android.gms.common;

public final class ConnectionResult {

    /** The device offers no location service to answer from. */
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
