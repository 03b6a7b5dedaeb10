package com.meltario.freeway.android.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats byte counts for display in binary units (1 KB = 1024 B, 1 MB = 1048576 B), e.g.
 * 1572864 bytes as "1.5 MB". The app counts data in MB: one credit or data unit is one MB.
 */
public final class ByteScale {

    /** Bytes in one MB, the app's data unit. */
    private static final long BYTES_PER_MB = 1024L * 1024L;

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final String[] UNIT_NAMES = {"bytes", "kilobytes", "megabytes", "gigabytes", "terabytes"};

    /** Integer digits allowed by {@link #format}: 1000 KB and more is shown in MB. */
    private static final int FORMAT_INTEGER_DIGITS = 3;

    private ByteScale() {
    }

    /** A byte count scaled to one unit: value "1.5", unit "MB", text "1.5 MB". */
    public static final class FormattedNumber {
        private final String value;
        private final String unit;
        private final String text;

        FormattedNumber(String value, String unit, String text) {
            this.value = value;
            this.unit = unit;
            this.text = text;
        }

        /** The number alone, e.g. "1.5". */
        public String getValue() {
            return value;
        }

        /** The unit key (B, KB, MB, GB or TB); see {@link ByteScale#unitLabel}. */
        public String getUnit() {
            return unit;
        }

        /** Number, separator and unit label, e.g. "1.5 MB". */
        public String getText() {
            return text;
        }
    }

    /**
     * Formats bytes in the largest unit that keeps the number below 1000, with the number in
     * English notation (see {@link #scale}).
     */
    public static FormattedNumber format(long bytes, String separator, boolean rounded,
                                         boolean longUnitName, CaseFormatter.CaseMode caseMode) {
        return scale(bytes, separator, rounded, longUnitName, caseMode, FORMAT_INTEGER_DIGITS, false);
    }

    /**
     * Scales bytes to the smallest unit in which the integer part has at most maxIntegerDigits
     * digits (TB when none fits).
     *
     * @param separator        between number and unit in getText(); null means one space
     * @param rounded          true: at most two decimals, trailing zeros dropped ("1.5");
     *                         false: up to eight decimals, for further arithmetic
     * @param longUnitName     unit label written out ("megabytes") instead of the symbol ("MB")
     * @param caseMode         case applied to the unit label
     * @param useCurrentLocale the device locale's decimal separator instead of ".", for text
     *                         that is only shown, never parsed
     */
    public static FormattedNumber scale(long bytes, String separator, boolean rounded,
                                        boolean longUnitName, CaseFormatter.CaseMode caseMode,
                                        int maxIntegerDigits, boolean useCurrentLocale) {
        double limit = Math.pow(10, Math.max(1, maxIntegerDigits));
        int index = 0;
        double amount = bytes;
        while (index < UNITS.length - 1 && Math.abs(amount) >= limit) {
            amount = amount / 1024.0;
            index++;
        }
        NumberFormat numberFormat = NumberFormat.getNumberInstance(
                useCurrentLocale ? Locale.getDefault() : Locale.ENGLISH);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(rounded ? 2 : 8);
        String value = numberFormat.format(amount);
        String unit = UNITS[index];
        String text = value + (separator == null ? " " : separator) + unitLabel(unit, longUnitName, caseMode);
        return new FormattedNumber(value, unit, text);
    }

    /**
     * The label of a unit key: its symbol ("MB") or, with longUnitName, its name ("megabytes"),
     * with caseMode applied (null means unchanged). An unknown key is returned as given.
     */
    public static String unitLabel(String unit, boolean longUnitName, CaseFormatter.CaseMode caseMode) {
        String label = unit;
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i].equalsIgnoreCase(unit)) {
                label = longUnitName ? UNIT_NAMES[i] : UNITS[i];
                break;
            }
        }
        return caseMode == null ? label : CaseFormatter.applyCase(label, caseMode);
    }

    /** Bytes in one MB, the divisor that turns a byte count into MB. */
    public static double getScale() {
        return BYTES_PER_MB;
    }

    /** Bytes in one data unit (credits and rewards are counted in MB). */
    public static long getUnitBytes() {
        return BYTES_PER_MB;
    }

    /** Same as {@link #getUnitBytes()}. */
    public static long getBytesPerUnit() {
        return getUnitBytes();
    }
}
