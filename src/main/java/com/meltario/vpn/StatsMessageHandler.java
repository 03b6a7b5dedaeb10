/*
 * Runs on the stats thread and applies each queued VpnEvent message to the StatsUploadManager
 * passed in. Traffic updates are merged into that manager's per-uid AppUsage records and listed in
 * pendingUsage. The collection messages call collectStats, and the flush message also tells the
 * uploader to send. The handler reads and writes the manager's fields directly, so it only works
 * with the Handler and HandlerThread that the manager builds.
 */
package com.meltario.vpn;

import android.os.Handler;
import android.os.Message;

class StatsMessageHandler implements Handler.Callback {

    /**
     * The handler reads and changes this manager's handler, flushScheduled, usageTracker and
     * pendingUsage fields directly.
     */
    final StatsUploadManager statsManager;

    StatsMessageHandler(StatsUploadManager statsUploadManager) {
        this.statsManager = statsUploadManager;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what holds a VpnEvent ordinal and is mapped back through the cached array; a value
        // outside that range throws ArrayIndexOutOfBoundsException.
        switch (StatsUploadManager.EVENTS[msg.what]) {
            case ADD_DOWNLOAD:

                // findOrCreate returns the stored AppUsage when one with this uid exists, so
                // repeated updates add into the same counters.
                StatsUploadManager.UsageUpdate downloadData = (StatsUploadManager.UsageUpdate) msg.obj;
                StatsUploadManager.AppUsage downAppUsage = statsManager.usageTracker.findOrCreate(downloadData.uid);
                StatsUploadManager.AppUsage.UsageCounters counters = downAppUsage.usage;

                // The compound assignment narrows the double sum back to int, so 1200 stored plus
                // 300.0 gives 1500; the latest update's sponsorship replaces the earlier one.
                counters.downloadBytes += downloadData.bytes;
                counters.sponsorship = downloadData.sponsorship;

                //Store reported network type.
                downAppUsage.connectionType = downloadData.network.getActive() ? "WWAN" : "WLAN";
                // The settings getters are copied as they stand: server into operatorName,
                // username into simId, reconnecting into isPaid.
                downAppUsage.operatorName = downloadData.network.getServer();
                downAppUsage.simId = downloadData.network.getUsername();
                downAppUsage.isPaid = downloadData.network.getReconnecting();

                // While a flush is scheduled, each update moves FLUSH_STATS to 10 s after itself,
                // so updates at 0 s and 4 s give one flush at 14 s.
                if (statsManager.flushScheduled) {
                    statsManager.handler.removeMessages(VpnEvent.FLUSH_STATS.ordinal());
                    statsManager.handler.sendEmptyMessageDelayed(VpnEvent.FLUSH_STATS.ordinal(), 10000L);
                }
                // contains uses equals, which AppUsage does not override, so the same stored
                // object is listed once until collectStats clears the list.
                if (!statsManager.pendingUsage.contains(downAppUsage)) {
                    statsManager.pendingUsage.add(downAppUsage);
                }

                break;

            case ADD_UPLOAD:

                StatsUploadManager.UsageUpdate uploadData = ((StatsUploadManager.UsageUpdate) msg.obj);
                StatsUploadManager.AppUsage upAppUsage = statsManager.usageTracker.findOrCreate(uploadData.uid);
                StatsUploadManager.AppUsage.UsageCounters counter = upAppUsage.usage;

                // Same steps as the download case, but the bytes go into uploadBytes.
                counter.uploadBytes += uploadData.bytes;
                counter.sponsorship = uploadData.sponsorship;

                //Store reported network type.
                upAppUsage.connectionType = uploadData.network.getActive() ? "WWAN" : "WLAN";
                upAppUsage.operatorName = uploadData.network.getServer();
                upAppUsage.simId = uploadData.network.getUsername();
                upAppUsage.isPaid = uploadData.network.getReconnecting();

                if (statsManager.flushScheduled) {
                    statsManager.handler.removeMessages(VpnEvent.FLUSH_STATS.ordinal());
                    statsManager.handler.sendEmptyMessageDelayed(VpnEvent.FLUSH_STATS.ordinal(), 10000L);
                }
                if (!statsManager.pendingUsage.contains(upAppUsage)) {
                    statsManager.pendingUsage.add(upAppUsage);
                }
                break;

            case START_STATS_COLLECTION:

                // Collects, then posts itself again after intervalSeconds, so it repeats until
                // flushNow removes it; an interval of 60 gives 60000 ms.
                statsManager.collectStats();
                statsManager.handler.sendMessageDelayed(
                        statsManager.handler.obtainMessage(VpnEvent.START_STATS_COLLECTION.ordinal()), statsManager.intervalSeconds * 1000);
                // Periodic collection is running, so updates stop pushing a flush back.
                statsManager.flushScheduled = false;
                break;

            case STOP_STATS_COLLECTION:

                statsManager.collectStats();
                // After this, each traffic update restarts the 10 s flush delay.
                statsManager.flushScheduled = true;
                break;

            case FLUSH_STATS:

                // Collecting first places the pending and native counts in the uploader before it
                // is asked to send.
                statsManager.collectStats();
                statsManager.uploader.uploadNow();
                break;

            default:
                break;
        }

        // Returning false lets Handler.handleMessage run as well; the Handler here is a plain one,
        // which does nothing in it.
        return false;
    }
}
