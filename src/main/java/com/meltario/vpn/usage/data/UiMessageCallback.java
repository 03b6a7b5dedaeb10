/*
 * Runs on the main looper and turns messages posted from the worker thread into listener
 * callbacks. An exhaustion message carries a UsageEvent in msg.obj. A consumed-data message
 * carries nothing, and listeners read the tracker's shared map instead. Both are delivered only
 * when there are listeners and the consumed-data map is non-empty.
 */
package com.meltario.vpn.usage.data;

import android.os.Handler;
import android.os.Message;

import com.core.lib.util.Logger;

class UiMessageCallback implements Handler.Callback {

    private final UsageTracker tracker;

    UiMessageCallback(UsageTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what must be a MessageType ordinal, or the array lookup throws. Any case without a
        // branch returns false, so the Handler falls back to its own handleMessage.
        switch (tracker.messageTypes[msg.what]) {
            case SEND_DATA_EXHAUSTED_INTENT: {
                Object event = msg.obj;
                if (tracker.listeners != null && tracker.listeners.size() > 0) {
                    for (UsageListener listener : tracker.listeners) {
                        // An exhaustion event is dropped, even when it is non-null, while no
                        // consumed data has been recorded yet.
                        if (tracker.consumedDataMap != null &&
                                tracker.consumedDataMap.size() > 0) {
                            if (event != null) {
                                listener.onExhausted((UsageEvent) event);
                            }
                        }
                    }
                }
                return true;
            }

            case SEND_UPDATED_CONSUMED_DATA: {
                Logger.log(tracker.TAG, "handleMessage :: Sending data consumed map : " +
                        tracker.consumedDataMap);
                long currentTime = System.currentTimeMillis();
                if (tracker.listeners != null && tracker.listeners.size() > 0) {
                    for (UsageListener listener : tracker.listeners) {
                        if (tracker.consumedDataMap != null &&
                                tracker.consumedDataMap.size() > 0) {
                            // Every listener gets the same ConcurrentHashMap instance, not a
                            // snapshot, so the worker thread may still be writing to it.
                            listener.onConsumedDataMap(tracker.consumedDataMap);
                        }
                    }
                }
                return true;
            }

            default:
                return false;
        }
    }
}
