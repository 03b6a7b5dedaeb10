package com.meltario.freewaysdk.android.utils;

/**
 * Holds whether the current proxy uses a carrier's own authorization (the ATT and Verizon
 * proxies) rather than the SDK's auth token (the CSP proxy).
 */
public final class MeltarioUtils {

    private static volatile boolean customAuthToken;

    private MeltarioUtils() {
    }

    public static void setCustomAuthToken(boolean custom) {
        customAuthToken = custom;
    }
}
