/*
 * Handler callback that starts or stops usage statistics collection on the StatsManager. A start
 * message switches on the uploader and the native service only when collection is off; a stop
 * message always tears both down. Every message is reported as handled.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.os.Message;

class StatsMessageHandler implements Handler.Callback {
    final StatsManager statsManager;

    StatsMessageHandler(StatsManager statsManager) {
        this.statsManager = statsManager;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what indexes the stats action to perform
        switch (StatsManager.statsActions[msg.what]) {
            case START_STATS_COLLECTION:
                if (!this.statsManager.collecting) {
                    this.statsManager.collecting = true;
                    this.statsManager.uploader.start();
                    this.statsManager.startServiceNative(false);
                }

                // Recorded on every start message, including a repeated one.
                this.statsManager.recordCollectionState(true);
                break;
            case STOP_STATS_COLLECTION:
                this.statsManager.recordCollectionState(false);
                this.statsManager.stopServiceNative();
                this.statsManager.collecting = false;
                // An arg1 of 1 makes the uploader send and save pending feeds on this thread
                // before returning.
                this.statsManager.uploader.stop(msg.arg1 == 1);
                break;
            default:
                break;
        }

        return true;
    }
}
