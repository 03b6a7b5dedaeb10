package com.client.framework.errors;

/** Why a {@link RequestException} was thrown. */
public enum ErrorType {
    /** The response body could not be turned into the expected type. */
    PARSE_FAILED
}
