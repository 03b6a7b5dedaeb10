/*
 * Restores usage feeds that StatsUploader saved to the private file "pending_usage_feeds". It
 * deserializes the list, appends it to the uploader's shared feeds list and deletes the file so
 * the same feeds are not loaded twice. StatsUploader.start submits it to its scheduler before the
 * periodic uploads begin.
 */
package com.meltario.vpn;

import com.core.lib.util.IoUtils;
import com.core.lib.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

class FeedLoader implements Runnable {
    final StatsUploader uploader;

    FeedLoader(StatsUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File aFile = uploader.context.getFileStreamPath("pending_usage_feeds");

            if (!aFile.exists()) {
                Logger.debug("FreewayStatsUploader", "No pending feeds found on disk.");
                return;
            }

            fis = uploader.context.openFileInput("pending_usage_feeds");
            ois = new ObjectInputStream(fis);

            // If deserialization or this cast throws, the exception is only logged and the file
            // stays on disk for the next load.
            final List<StatsUploader.UsageFeed> feeds = (List<StatsUploader.UsageFeed>) ois.readObject();
            if (feeds != null) {
                uploader.feeds.addAll(feeds);
                uploader.context.deleteFile("pending_usage_feeds");
                Logger.debug("FreewayStatsUploader", "feeds loaded successfully from the disk");
            } else {
                Logger.debug("FreewayStatsUploader", "feeds can't be loaded from the disk");
            }
        } catch (final Exception e) {
            Logger.logException(e);
        } finally {
            IoUtils.closeQuietly(fis);
        }

    }
}
