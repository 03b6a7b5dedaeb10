/*
 * Background thread started once per count tick. It adds the tick's step to the handler's elapsed
 * time and, once 3000 ms or more have built up, credits earned bytes if the rate is positive,
 * resets the time and posts a balance refresh.
 */
package com.meltario.freeway.android.ui;

class CounterUpdateThread extends Thread {

    final int step;

    final CounterViewHandler counterView;

    CounterUpdateThread(CounterViewHandler counterViewHandler, int step) {
        this.counterView = counterViewHandler;
        this.step = step;
    }

    @Override
    public void run() {
        double runningCounterRateInBytePerDay = counterView.getRunningCounterRate();
        counterView.elapsedMs += step;
        if (counterView.elapsedMs >= 3000) {
            if (runningCounterRateInBytePerDay > 0) {
                counterView.addEarnedBytes(runningCounterRateInBytePerDay, counterView.elapsedMs);
            }
            counterView.elapsedMs = 0;
            counterView.postBalanceUpdate(true, runningCounterRateInBytePerDay);
        }
    }
}
