package com.meltario.freewaysdk.android;

/**
 * Enumeration used to set the logging level.
 */
public enum LogLevel {
    /** Logging disabled. */
    NONE,
    /** Only errors logged. */
    ERROR,
    /** Debug logging. */
    DEBUG
}
