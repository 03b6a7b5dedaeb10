package com.meltario.freewaysdk.android;

/**
 * Enumerates the error types that can be encountered during eligibility verification.
 */
public enum ErrorCode {
    /** No error. */
    NONE,
    /** The device has no connectivity. */
    DEVICE_OFFLINE,
    /** The server was unable to respond to the request. */
    SERVER_UNAVAILABLE,
    /** The devkey was not accepted by the server. */
    DEVKEY_INVALID,
    /** Device is not eligible. */
    INELIGIBLE,
    /** Invalid state. */
    INVALID_STATE,
    /** Error type unknown. */
    UNKNOWN,
    /** Argument invalid. */
    INVALID_ARGUMENT,
    /** The access token was not accepted by the server. */
    ACCESSTOKEN_INVALID
}
