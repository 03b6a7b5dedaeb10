/*
 * Runs one upload pass for a single dispatch mode on the tracker's single-thread executor. Under
 * the lock of that mode's queue, it copies the Freeway event array as text, then empties the queue
 * and its stored copy. If the text is over the payload limit, only the events that fit are sent
 * now. The rest are prepended back into the queue and persisted. The chosen batch goes to the
 * tracker's uploadBatch.
 */
package com.meltario.freeway.android.events;

import com.core.lib.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

class UploadTask implements Runnable {

    final MetricsTracker owner;
    final EventEnums.DispatchMode eventType;

    UploadTask(MetricsTracker instance, EventEnums.DispatchMode type) {
        this.owner = instance;
        this.eventType = type;
    }

    @Override
    public void run() {
        try {
            boolean hasData = false;
            String eventData = "";

            switch (this.eventType) {
                case ImmediateEvents:
                    // Holding this lock across the copy and clearQueue, which takes the same lock
                    // again reentrantly, means no appended event can slip in between the snapshot
                    // and the clear.
                    synchronized(owner.immediateEvents) {
                        // Proceeds only when the queue has entries and the Freeway key holds a
                        // non-null value.
                        if (owner.immediateEvents.length() > 0
                                && !owner.immediateEvents.isNull(EventEnums.Destination.Freeway.toString())){
                           eventData = owner.immediateEvents.optJSONArray(EventEnums.Destination.Freeway.toString()).toString();
                            hasData = true;
                            // clearQueue removes every destination key in this mode's queue, not
                            // only Freeway, and writes null to the stored copy.
                            owner.clearQueue(eventType);
                        }
                    }
                    break;
                case TimerBasedEvents:
                    synchronized(owner.timerEvents) {
                        if (owner.timerEvents.length() > 0
                                && !owner.timerEvents.isNull(EventEnums.Destination.Freeway.toString())){
                            eventData = owner.timerEvents.optJSONArray(EventEnums.Destination.Freeway.toString()).toString();
                            hasData = true;
                            owner.clearQueue(eventType);
                        }
                    }
                    break;
                case WifiBasedEvents:
                    synchronized(owner.wifiEvents) {
                        if (owner.wifiEvents.length() > 0
                                && !owner.wifiEvents.isNull(EventEnums.Destination.Freeway.toString())){
                            eventData = owner.wifiEvents.optJSONArray(EventEnums.Destination.Freeway.toString()).toString();
                            hasData = true;
                            owner.clearQueue(eventType);
                        }
                    }
                    break;
            }

            if (hasData) {
                JSONArray arrEvents = new JSONArray(eventData);

                // Check if data is too large to upload now and split them up
                boolean isJsonSizeWithinAllowedRange = owner.isWithinSize(eventData);
                Logger.debug(MetricsTracker.TAG, "isJsonSizeWithinAllowedRange = " + isJsonSizeWithinAllowedRange);
                // With the 512000-byte limit and events of 300000 and 250000 bytes, splitBatch
                // keeps the first and stops at the second, since 550000 exceeds the limit, so one
                // event uploads and one is requeued.
                if (!isJsonSizeWithinAllowedRange) {
                    try {
                        JSONArray[] jArray = owner.splitBatch(arrEvents);
                        // Now we have the proper sized array so attempt to upload this batch
                        arrEvents = jArray[0];

                        // Save off the re-queue events and store them on persistence
                        JSONArray reQueueArray = jArray[1];
                        eventData = arrEvents.toString();
                        // Requeued events are prepended, so they stay ahead of anything queued
                        // since the clear, and the queue is persisted again.
                        if (reQueueArray != null && reQueueArray.length() > 0) {
                            // Re-queue events here
                            owner.requeueEvents(eventType, reQueueArray, EventEnums.Destination.Freeway);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (eventData != null && eventData.length() > 0) {
                    // eventData is still the copied text unless a split replaced it with the
                    // smaller batch.
                    owner.uploadBatch(eventData, arrEvents, this.eventType);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
