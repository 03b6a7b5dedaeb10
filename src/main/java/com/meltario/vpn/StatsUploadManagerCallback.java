/*
 * Handles the messages posted to SmbStatsUploadManager's worker handler, so totals, pendingApps
 * and collectionStopped change on that one thread only. ADD_UPLOAD and ADD_DOWNLOAD add a record's
 * bytes to the per-uid AppUsage and overwrite its sponsorship and network fields with the latest
 * record's values. The remaining cases flush pendingApps into feeds. START_STATS_COLLECTION
 * re-arms itself until stopStatsCollection removes it.
 */
package com.meltario.vpn;

import android.os.Handler;
import android.os.Message;

class StatsUploadManagerCallback implements Handler.Callback {
    final SmbStatsUploadManager owner;
    
    StatsUploadManagerCallback(SmbStatsUploadManager usagemanager2){
        owner = usagemanager2;
    }

    public boolean handleMessage(Message message) {
        SmbStatsUploadManager.AppUsage appUsage;
        SmbStatsUploadManager.UsageRecord usageRecord;
        
        switch(SmbStatsUploadManager.messageTypes[message.what])
        {
            case ADD_UPLOAD:
                usageRecord = (SmbStatsUploadManager.UsageRecord)message.obj;
                
                appUsage = owner.usageRegistry.findOrCreate(usageRecord.uid);
                
                // The compound assignment narrows the double sum back to int, so 1000 plus 512.0
                // stores 1512.
                appUsage.totals.uploadBytes +=usageRecord.bytes;
                appUsage.totals.sponsorship = usageRecord.sponsorship;
                
                // The last record in a cycle decides the connection type for the whole feed.
                appUsage.connectionType = (usageRecord.network.getActive()) ? "WWAN" : "WLAN";

                appUsage.mcc = usageRecord.network.getServer();
                appUsage.mnc = usageRecord.network.getUsername();
                appUsage.roaming=usageRecord.network.getReconnecting();
                
                // Each record after a stop pushes the flush 10 s past itself. Records at 0 s and 4
                // s produce a single flush at 14 s.
                if(owner.collectionStopped) {
                    owner.handler.removeMessages(VpnEvent.FLUSH_STATS.ordinal());
                    owner.handler.sendEmptyMessageDelayed(VpnEvent.FLUSH_STATS.ordinal(), 10 * 1000);
                }
                    
                // contains compares by reference, which matches because findOrCreate returns the
                // same object for a uid.
                if(!owner.pendingApps.contains(appUsage))
                    owner.pendingApps.add(appUsage);
                break;

            case ADD_DOWNLOAD:
                usageRecord = (SmbStatsUploadManager.UsageRecord)message.obj;
                
                appUsage = owner.usageRegistry.findOrCreate(usageRecord.uid);
                
                appUsage.totals.downloadBytes +=usageRecord.bytes;
                appUsage.totals.sponsorship = usageRecord.sponsorship;
                
                appUsage.connectionType = (usageRecord.network.getActive()) ? "WWAN" : "WLAN";

                appUsage.mcc = usageRecord.network.getServer();
                appUsage.mnc = usageRecord.network.getUsername();
                appUsage.roaming=usageRecord.network.getReconnecting();
            
                if(owner.collectionStopped)
                {
                    owner.handler.removeMessages(VpnEvent.FLUSH_STATS.ordinal());
                    owner.handler.sendEmptyMessageDelayed(VpnEvent.FLUSH_STATS.ordinal(), 10 * 1000);
                }
                
                if(!owner.pendingApps.contains(appUsage))
                    owner.pendingApps.add(appUsage);
                break;

            case STOP_STATS_COLLECTION:
                // Flushing before setting the flag means records queued ahead of STOP land in this
                // final flush.
                owner.flushUsage();
                owner.collectionStopped = true;
                break;
                
            case START_STATS_COLLECTION:
                owner.flushUsage();
                
                // With an interval of 30 the next flush is armed 30000 ms after this one.
                owner.handler.sendMessageDelayed(owner.handler.obtainMessage(VpnEvent.START_STATS_COLLECTION.ordinal()), (owner.uploadIntervalSeconds * 1000));
                // ADD messages stop scheduling FLUSH_STATS from here on, but one already queued
                // still runs.
                owner.collectionStopped = false;
                break;
                            
            case FLUSH_STATS:
                owner.flushUsage();
                // The upload runs on this worker thread and blocks later messages until it
                // returns.
                owner.uploader.uploadNow();
                break;
        }
        // Returning false lets Handler's own handleMessage run after this callback.
        return false;
    }
}
