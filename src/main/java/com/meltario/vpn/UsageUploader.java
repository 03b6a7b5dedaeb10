package com.meltario.vpn;

import android.content.Context;

import com.core.lib.net.WebResponse;
import com.core.lib.util.IoUtils;
import com.core.lib.util.Logger;
import com.meltario.vpn.api.ServerClient;
import com.meltario.vpn.base.VpnConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploader of StatsUploadService: queues per-package feeds, uploads them on a fixed schedule and
 * writes the unsent ones to a private file of its own when stopped or after an immediate upload.
 * The upload body is
 * {"usage":[{"timestamp","packageName","sponsored":{"inBytes","outBytes"},
 * "nonSponsored":{"inBytes","outBytes"}}],"accessToken"}, where inBytes are downloaded bytes.
 */
class UsageUploader {

	private static final String TAG = "UsageUploader";

	/**
	 * Not the "pending_usage_feeds" file of the other uploaders, whose feeds are of other classes.
	 */
	static final String PENDING_FILE = "pending_app_usage_feeds";

	final Context context;

	/**
	 * Copy-on-write lets upload and serialization iterate a snapshot while other threads add feeds.
	 */
	final List<UsageFeed> pendingFeeds = new CopyOnWriteArrayList<UsageFeed>();
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> uploadTask;
	private int uploadIntervalSeconds = VpnConfig.timeoutSeconds;
	/**
	 * Guards the add in enqueue and the take-all of an upload, so no feed is lost between them.
	 */
	private final Object lock = new Object();

	UsageUploader(Context context) {
		this.context = context;
		executor = Executors.newScheduledThreadPool(1);
	}

	public void enqueue(UsageFeed feed) {
		synchronized (lock) {
			pendingFeeds.add(feed);
		}
	}

	/**
	 * Loads the feeds saved by an earlier stop, then uploads every interval, the first time one
	 * interval after the start.
	 */
	public void startPeriodicUpload() {
		// stopUploads sets this to null, so a restart builds a new executor.
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(1);
		}
		if (uploadTask != null) {
			// Cancelled first so two periodic uploads never run side by side.
			uploadTask.cancel(true);
			uploadTask = null;
		}
		executor.submit(new PendingFeedsLoader());
		uploadTask = executor.scheduleAtFixedRate(new UploadTask(),
				uploadIntervalSeconds, uploadIntervalSeconds, TimeUnit.SECONDS);
	}

	public void setUploadInterval(int intervalSeconds) {
		uploadIntervalSeconds = intervalSeconds;
		startPeriodicUpload();
	}

	/**
	 * Stops the schedule, waiting up to 10 s for a running upload, and saves what is left.
	 */
	public void stopUploads() {
		ScheduledExecutorService ex = executor;
		executor = null;
		uploadTask = null;
		if (ex != null) {
			ex.shutdown();
			try {
				ex.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		savePendingFeeds();
	}

	/**
	 * Uploads on the calling thread, then saves anything still pending.
	 */
	public void uploadNow() {
		new UploadTask().run();
		savePendingFeeds();
	}

	/**
	 * Overwrites the file each time. The list is cleared only after the write succeeded.
	 */
	private void savePendingFeeds() {
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		try {
			fos = context.openFileOutput(PENDING_FILE, Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			synchronized (lock) {
				os.writeObject(new ArrayList<UsageFeed>(pendingFeeds));
				pendingFeeds.clear();
			}
			Logger.debug(TAG, "pending feeds saved");
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			IoUtils.closeQuietly(os);
			IoUtils.closeQuietly(fos);
		}
	}

	/**
	 * Usage of one package over one collection period: bytes down and up, sponsored and not.
	 */
	public static class UsageFeed implements Serializable {
		private static final long serialVersionUID = 1L;

		final String packageName;
		final int sponsoredDownload;
		final int sponsoredUpload;
		final int nonSponsoredDownload;
		final int nonSponsoredUpload;
		final String timestamp;

		UsageFeed(String packageName, int sponsoredDownload, int sponsoredUpload,
				int nonSponsoredDownload, int nonSponsoredUpload, String timestamp) {
			this.packageName = packageName;
			this.sponsoredDownload = sponsoredDownload;
			this.sponsoredUpload = sponsoredUpload;
			this.nonSponsoredDownload = nonSponsoredDownload;
			this.nonSponsoredUpload = nonSponsoredUpload;
			this.timestamp = timestamp;
		}
	}

	/**
	 * Adds the feeds saved in the private file to the pending ones. A missing file means nothing
	 * was saved; read failures are logged and load nothing.
	 */
	private class PendingFeedsLoader implements Runnable {
		@SuppressWarnings("unchecked")
		public void run() {
			if (!context.getFileStreamPath(PENDING_FILE).exists()) {
				Logger.debug(TAG, "No pending feeds found on disk.");
				return;
			}
			FileInputStream fis = null;
			try {
				fis = context.openFileInput(PENDING_FILE);
				List<UsageFeed> saved = (List<UsageFeed>) new ObjectInputStream(fis).readObject();
				if (saved != null) {
					synchronized (lock) {
						pendingFeeds.addAll(saved);
						context.deleteFile(PENDING_FILE);
					}
					Logger.debug(TAG, "feeds loaded from the disk: " + saved.size());
				}
			} catch (Exception e) {
				Logger.logException(e);
			} finally {
				IoUtils.closeQuietly(fis);
			}
		}
	}

	/**
	 * Takes every pending feed, sends them as one request and puts them back if it fails.
	 */
	private class UploadTask implements Runnable {

		public void run() {
			List<UsageFeed> batch;
			synchronized (lock) {
				batch = new ArrayList<UsageFeed>(pendingFeeds);
				pendingFeeds.clear();
			}
			if (batch.isEmpty()) {
				return;
			}
			Logger.debug(TAG, "Total feeds to upload: " + batch.size());
			if (!upload(batch)) {
				Logger.debug(TAG, "Feeds upload failed. Adding feeds back to the feeds to upload list.");
				synchronized (lock) {
					pendingFeeds.addAll(batch);
				}
			}
		}

		/**
		 * Only 200 counts as success. A 401 also posts token expiry.
		 */
		private boolean upload(List<UsageFeed> batch) {
			String json = buildJson(batch);
			if (json == null) {
				return false;
			}
			try {
				WebResponse response = ServerClient.updateUsage(json);
				if (response.statusCode == 200) {
					Logger.debug(TAG, "updateUsage successful");
					return true;
				} else if (response.statusCode == 401) {
					VpnConfig.postTokenExpired();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}

		private String buildJson(List<UsageFeed> batch) {
			try {
				JSONArray usage = new JSONArray();
				for (UsageFeed feed : batch) {
					JSONObject sponsored = new JSONObject();
					sponsored.put("inBytes", feed.sponsoredDownload);
					sponsored.put("outBytes", feed.sponsoredUpload);
					JSONObject nonSponsored = new JSONObject();
					nonSponsored.put("inBytes", feed.nonSponsoredDownload);
					nonSponsored.put("outBytes", feed.nonSponsoredUpload);
					JSONObject entry = new JSONObject();
					entry.put("timestamp", feed.timestamp);
					entry.put("packageName", feed.packageName);
					entry.put("sponsored", sponsored);
					entry.put("nonSponsored", nonSponsored);
					usage.put(entry);
				}
				JSONObject body = new JSONObject();
				body.put("usage", usage);
				body.put("accessToken", VpnConfig.vpnLabel);
				// the access token is left out of the log
				Logger.debug(TAG, "Json to upload: " + usage.toString());
				return body.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
