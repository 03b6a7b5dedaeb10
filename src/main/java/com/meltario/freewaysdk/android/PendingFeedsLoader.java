/*
 * Java-deserializes the list stored in the app-private file pending_usage_feeds and appends it to
 * the uploader's pendingFeeds. StatsUploader.start submits this loader to its single-threaded
 * executor ahead of the first scheduled upload, so restored feeds join the next batch.
 */
package com.meltario.freewaysdk.android;

import com.core.lib.util.IoUtils;
import com.meltario.freewaysdk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

// Restores feeds saved to disk by a previous run back into the uploader's queue.
class PendingFeedsLoader implements Runnable {
    final StatsUploader uploader;

    PendingFeedsLoader(StatsUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        FileInputStream fis = null;

        try {
            File f = this.uploader.context.getFileStreamPath("pending_usage_feeds");
            if (f.exists()) {
                fis = this.uploader.context.openFileInput("pending_usage_feeds");
                ObjectInputStream ois = new ObjectInputStream(fis);
                List<StatsUploader.Feed> feeds = (List)ois.readObject();
                if (feeds != null) {
                    this.uploader.pendingFeeds.addAll(feeds);
                    // The file is deleted only after its feeds are queued. A read failure leaves
                    // the file in place for the next start and is only logged.
                    f.delete();
                    Logger.log(StatsUploader.logTag, "");
                } else {
                    Logger.log(StatsUploader.logTag, "");
                }

            } else {
                Logger.log(StatsUploader.logTag, "");
            }
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }
}
