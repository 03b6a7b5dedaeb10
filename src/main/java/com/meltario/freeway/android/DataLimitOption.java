package com.meltario.freeway.android;

/**
 * The share of an offer's data at which the data-limit notification is shown. The setting
 * DATA_LIMIT_SELECTION stores the chosen constant's ordinal, so the order must not change.
 */
public enum DataLimitOption {
    FIFTY_PERCENT(50),
    NINETY_PERCENT(90),
    HUNDRED_PERCENT(100);

    private final int percentage;

    DataLimitOption(int percentage) {
        this.percentage = percentage;
    }

    public int getPercentage() {
        return percentage;
    }
}
