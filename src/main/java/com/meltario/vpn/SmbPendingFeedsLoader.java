package com.meltario.vpn;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import com.core.lib.util.IoUtils;
import com.core.lib.util.Logger;

/**
 * Loads feeds written by SmbStatsUploader.savePendingFeeds back into the pending list; submitted to
 * the uploader's executor whenever periodic upload starts.
 */
class SmbPendingFeedsLoader implements Runnable {
    final SmbStatsUploader owner;
    
    SmbPendingFeedsLoader(SmbStatsUploader usageuploader){
        owner = usageuploader;
    }

	@SuppressWarnings("unchecked")
	public void run() {

		FileInputStream fis = null;
		ObjectInputStream is = null;
		List<SmbStatsUploader.UsageFeed> lstFeedData = null;

		try {

			// A missing file just means nothing has been saved yet.
			if (!owner.context
					.getFileStreamPath("pending_usage_feeds").exists()) {

				Logger.debug("SmbStatsUploader", "No pending feeds found on disk.");
				return;
			}

			fis = owner.context.openFileInput("pending_usage_feeds");
			is = new ObjectInputStream(fis);

			lstFeedData = (List<SmbStatsUploader.UsageFeed>) is.readObject();

			if (lstFeedData != null) {

				// The file is deleted once loaded, so a restart does not load it again.
				owner.pendingFeeds.addAll(lstFeedData);
				owner.context.deleteFile("pending_usage_feeds");

				Logger.debug("SmbStatsUploader",
						"feeds loaded successfully from the disk");

			} else {

				Logger.debug("SmbStatsUploader",
						"feeds can't be loaded from the disk");
			}

		} catch (Exception e) {
			// Any read or cast failure is logged and nothing is loaded.
			Logger.logException(e);

		} finally {
            IoUtils.closeQuietly( fis );
		}
	}
}
