package com.meltario.vpn;

import android.os.Handler;
import android.os.Message;

/**
 * Runs only on the StatsUploadService handler thread, so the buckets need no locking.
 */
class StatsUploadServiceCallback implements Handler.Callback {
    final StatsUploadService owner;

    StatsUploadServiceCallback(StatsUploadService service) {
        owner = service;
    }

    public boolean handleMessage(Message message) {
        StatsUploadService.UsageEvent event;
        StatsUploadService.AppUsageBuckets app;

        // message.what must be a VpnEvent ordinal; any other value throws.
        switch (StatsUploadService.messageTypes[message.what]) {
            case ADD_UPLOAD:
                event = (StatsUploadService.UsageEvent) message.obj;
                app = owner.usageRegistry.findOrCreate(event.uid);
                // The compound assignment narrows the double back to int.
                bucketFor(app, event.sponsorship).upload += event.bytes;
                addPending(app);
                break;

            case ADD_DOWNLOAD:
                event = (StatsUploadService.UsageEvent) message.obj;
                app = owner.usageRegistry.findOrCreate(event.uid);
                bucketFor(app, event.sponsorship).download += event.bytes;
                addPending(app);
                break;

            case STOP_STATS_COLLECTION:
                owner.flushUsage();
                owner.stopped = true;
                break;

            case START_STATS_COLLECTION:
                owner.flushUsage();
                // The tick reschedules itself; stopStatsCollection breaks the chain by removing it.
                owner.handler.sendMessageDelayed(owner.handler.obtainMessage(VpnEvent.START_STATS_COLLECTION.ordinal()), (owner.uploadIntervalSeconds * 1000));
                owner.stopped = false;
                break;

            case FLUSH_STATS:
                owner.flushUsage();
                owner.uploader.uploadNow();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * While stopped, no cycle tick runs, so each sample re-arms a single flush 10 s out.
     */
    private void addPending(StatsUploadService.AppUsageBuckets app) {
        if (owner.stopped) {
            owner.handler.removeMessages(VpnEvent.FLUSH_STATS.ordinal());
            owner.handler.sendEmptyMessageDelayed(VpnEvent.FLUSH_STATS.ordinal(), 10 * 1000);
        }
        if (!owner.pendingApps.contains(app)) {
            owner.pendingApps.add(app);
        }
    }

    /**
     * The bucket of the sample's sponsorship; a sample without one counts as non-sponsored.
     */
    private static StatsUploadService.AppUsageBuckets.UsageCategory bucketFor(
            StatsUploadService.AppUsageBuckets app, SponsorshipType sponsorship) {
        if (sponsorship == SponsorshipType.SPONSORED) {
            return app.sponsored;
        } else if (sponsorship == SponsorshipType.REIMBURSEMENT) {
            return app.reimbursement;
        } else if (sponsorship == SponsorshipType.NONREIMBURSEMENT) {
            return app.nonReimbursement;
        }
        return app.nonSponsored;
    }
}
