package com.meltario.freeway.android.util;

/**
 * Number parsing for the numeric texts the server sends (data rate, balance, amounts). The data
 * rate is the number of currency units per MB; Utils divides and multiplies by it.
 */
public final class UnitFactors {

    private UnitFactors() {
    }

    /**
     * The factor a numeric text stands for, e.g. "2.5" gives 2.5. Null, empty or non-numeric text
     * gives 1, the neutral factor, so a missing rate never divides by zero.
     */
    public static Double getFactor(String value) {
        Double number = parse(value);
        return number == null ? Double.valueOf(1.0) : number;
    }

    /** The number in text, or 0 when it is null, empty or not a number. */
    public static double toDouble(String value) {
        Double number = parse(value);
        return number == null ? 0.0 : number;
    }

    /** The number in text truncated to an int ("10.7" gives 10), or 0 when it is not a number. */
    public static int toInt(String value) {
        return (int) toDouble(value);
    }

    private static Double parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
