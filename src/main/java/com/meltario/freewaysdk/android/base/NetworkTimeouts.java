package com.meltario.freewaysdk.android.base;

/**
 * Timing values of the SDK. The unit of each getter is part of its contract: the intervals are
 * in seconds, the connect timeout and the DNS periods in milliseconds.
 */
public final class NetworkTimeouts {

    /** Delay before the eligibility check is retried on an ineligible cellular network. */
    private static final int RETRY_INTERVAL_SECONDS = 30;
    /** Verifier poll period when the server sent no update frequency. */
    private static final int VERIFIER_TIMEOUT_SECONDS = 60;
    /** Shortest poll period of the carrier (Verizon) verifier. */
    private static final int VERIFIER_INTERVAL_SECONDS = 60;
    /** Period of the usage stats upload. */
    private static final int UPLOAD_INTERVAL_SECONDS = 300;
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final long DNS_CACHE_TTL_MILLIS = 60L * 60L * 1000L;
    private static final long DNS_RETRY_INTERVAL_MILLIS = 60L * 1000L;

    private NetworkTimeouts() {
    }

    public static int getRetryInterval() {
        return RETRY_INTERVAL_SECONDS;
    }

    public static int getTimeout() {
        return VERIFIER_TIMEOUT_SECONDS;
    }

    public static int getVerifierInterval() {
        return VERIFIER_INTERVAL_SECONDS;
    }

    public static int getUploadInterval() {
        return UPLOAD_INTERVAL_SECONDS;
    }

    public static int getConnectTimeout() {
        return CONNECT_TIMEOUT_MILLIS;
    }

    public static long getDnsCacheTtl() {
        return DNS_CACHE_TTL_MILLIS;
    }

    public static long getDnsRetryInterval() {
        return DNS_RETRY_INTERVAL_MILLIS;
    }
}
