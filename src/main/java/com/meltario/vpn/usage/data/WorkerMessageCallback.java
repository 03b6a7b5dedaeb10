/*
 * Runs on the tracker's worker thread. A usage report is passed to updateUsage, and a shutdown
 * message drops any pending messages and quits the thread.
 */
package com.meltario.vpn.usage.data;

import android.os.Handler;
import android.os.Message;

class WorkerMessageCallback implements Handler.Callback {

    private final UsageTracker tracker;

    WorkerMessageCallback(UsageTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean success = false;
        // TIME_USAGE has no case here, so it returns false. An UPDATE_USAGE message with a null
        // obj counts as handled but does nothing.
        switch (UsageTracker.EVENT_TYPES[msg.what]) {
            case UPDATE_USAGE:
                Object event = msg.obj;
                if (event != null) {
                    UsageTracker.UsageMessage usageMsg =
                            (UsageTracker.UsageMessage) event;
                    tracker.updateUsage(usageMsg.uid, usageMsg.bytesAccumulated);
                    success = true;
                } else {
                    success = true;
                }
                break;
            case SHUTDOWN: {
                // Clearing the queue first keeps any reports still queued from running after
                // shutdown.
                tracker.workerHandler.removeCallbacksAndMessages(null);
                tracker.workerThread.quit();
                success = true;
                break;
            }
        }
        return success;
    }
}
