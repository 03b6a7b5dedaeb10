package com.meltario.vpn;

import com.core.lib.util.IoUtils;
import com.core.lib.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Appends the list serialized in the private file "pending_usage_feeds" to feedsHolder.feeds. A
 * missing file is a quiet no-op, and read or cast failures are only logged.
 */
class PendingFeedsLoader implements Runnable {

	final StatsUploader feedsHolder;

	PendingFeedsLoader(StatsUploader feedsHolder) {
		this.feedsHolder = feedsHolder;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void run() {
		FileInputStream fis = null;
		try {
			File file = feedsHolder.context
					.getFileStreamPath("pending_usage_feeds");
			if (!file.exists()) {
				Logger.debug("StatsUploader", "No pending feeds found on disk.");
				return;
			}
			fis = feedsHolder.context.openFileInput("pending_usage_feeds");
			ObjectInputStream is = new ObjectInputStream(fis);
			List feeds = (List) is.readObject();
			if (feeds != null) {
				feedsHolder.feeds.addAll(feeds);
				Logger.debug("StatsUploader",
						"feeds loaded successfully from the disk");
			} else {
				Logger.debug("StatsUploader",
						"feeds can't be loaded from the disk");
			}
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			IoUtils.closeQuietly(fis);
		}
	}
}
