package com.meltario.freeway.android;

/**
 * Static tables and state shared by the data-limit settings and the parallel-space check.
 */
public final class DataLimitMapping {

    /** The app's own package name; Utils compares the running package against it. */
    public static final String encodedPackageName = "com.meltario.freeway.android";

    /** Stored DATA_LIMIT_SELECTION (an ordinal) to option, read by the notifications. */
    public static final DataLimitOption[] options = DataLimitOption.values();

    /** Stored DATA_LIMIT_SELECTION (an ordinal) to option, read by the settings screen. */
    public static final DataLimitOption[] selectionMap = DataLimitOption.values();

    /** Package of the offer app being opened from the app; cleared after the launch. */
    public static String selectedPackage = "";

    private DataLimitMapping() {
    }
}
