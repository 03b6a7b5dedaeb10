/*
 * Runnable posted to the UI handler that applies one balance refresh, using the enabled flag and
 * rate captured when it was posted.
 */
package com.meltario.freeway.android.ui;

class BalanceUpdateTask implements Runnable {

    final CounterViewHandler owner;

    final boolean enabled;

    final double rate;

    BalanceUpdateTask(CounterViewHandler owner, boolean enabled, double rate) {
        this.owner = owner;
        this.enabled = enabled;
        this.rate = rate;
    }

    @Override
    public void run() {
        owner.updateBalanceView(enabled, rate);
    }
}
