package com.meltario.vpn.state;

/**
 * This enumeration defines the result code status returned by requests to the VPN library.
 *
 */
public enum ResultCode {
    /**
     * NONE means success; the other values name why a request was refused.
     */
    NONE,
    NO_NETWORK,
    INVALID_ARGUMENTS,
    INVALID_STATE,
    UNKNOWN;
}
