/*
 * Runs one 1500 ms tick on the executor thread. If no auth token is stored, it stops the timer.
 * Otherwise it flushes analytics if due, asks RefreshHandler to update offer status, advances
 * server time and credit timers by the tick length, reports progress and polls the foreground app.
 */
package com.meltario.smb.backgroundtask;

import android.text.TextUtils;

import com.core.lib.util.NetworkStateChecker;
import com.meltario.freeway.android.AppSettings.ConfigKey;

/**
 * Runs one polling step of the timer.
 */
class ProcessCheckRunnable implements Runnable {

    final CheckRunningProcessTimer owner;

    ProcessCheckRunnable(CheckRunningProcessTimer cm) {
        owner = cm;
    }

    @Override
    public void run() {
        String authToken = owner.userSettings.getString(ConfigKey.APP_AUTH_TOKEN, true);
        if (TextUtils.isEmpty(authToken)) {

            owner.stopTimer();

        } else {
            owner.analyticsTracker.sendIfIntervalElapsed();

            owner.refreshHandler.sendEmptyMessage(0);

            // Skipped on the first tick after a start, because timerActive only becomes true at
            // the end of that tick.
            if (owner.timerActive) {
                owner.offerManager.advanceServerTime(1500);
            }

            if (owner.progressListener != null) {

                owner.progressListener.onCountChanged(owner.timerActive ? 1500 : 0);
            }

            owner.timerActive = true;

            // The notification is hidden when there is no network connection or when vpnPolicy
            // reports that the connection is not sponsored.
            boolean connectedToWifi = !NetworkStateChecker.isConnected();
            boolean connectionWaiting = CheckRunningProcessTimer.vpnPolicy.isSponsored() ? false : true;

            if (connectedToWifi || connectionWaiting) {
                owner.overlayManager.showNotification(false);
            }

            CheckRunningProcessTimer.timerService.checkCreditTimers(1500);

            owner.pollTopApp();

        }
    }
}
