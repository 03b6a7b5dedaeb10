package com.meltario.freeway.android;

/**
 * Posted to the main handler after a country-support answer: a supported country stops the polling
 * and refreshes the catalog, an unsupported one keeps polling.
 */
class ScheduleUpdateRunnable implements Runnable {
    final CountryEligibilityManager owner;

    ScheduleUpdateRunnable(CountryEligibilityManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.updateRefresh(false);
    }
}
