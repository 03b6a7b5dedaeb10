/*
 * Buffers usage feeds and uploads them to the server as one JSON document per batch. enqueue adds
 * or merges feeds under lock. A one-thread scheduled executor runs FeedUploadTask every
 * uploadIntervalSeconds, and that task drains pendingFeeds, posts them through
 * ServerClient.updateUsage and returns them to the list unless the reply is 200. stopUploads shuts
 * the executor down and writes what is left to the private file pending_usage_feeds.
 * startPeriodicUpload has SmbPendingFeedsLoader read that file back.
 */
package com.meltario.vpn;

import android.content.Context;

import com.core.lib.net.WebResponse;
import com.core.lib.util.IoUtils;
import com.core.lib.util.Logger;
import com.meltario.vpn.base.VpnConfig;
import com.meltario.vpn.api.ServerClient;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SmbStatsUploader {

	final Context context;

	/**
	 * Copy-on-write, so the unlocked size() in FeedUploadTask and iteration in enqueue never
	 * throw. Every compound change still holds lock.
	 */
	final List<UsageFeed> pendingFeeds = new CopyOnWriteArrayList<UsageFeed>();
	private ScheduledExecutorService executor;
	private DirectExecutor directExecutor;
	private ScheduledFuture<?> refreshTask;
	/**
	 * Used as both the initial delay and the period, in seconds.
	 */
	private int uploadIntervalSeconds = VpnConfig.timeoutSeconds;
	private final Object lock = new Object();
	private final Runnable loadPendingTask = new SmbPendingFeedsLoader(this);

	public SmbStatsUploader(Context context) {
		this.context = context;
		executor = Executors.newScheduledThreadPool(1);
		directExecutor = new DirectExecutor();

	}

	public void enqueue(UsageFeed feed) {

		synchronized (lock) {

			boolean merged = false;

			// Feeds merge only when timestamp, sponsorship, connection type, mcc, mnc and roaming
			// all match, compared without case.
			final String feedKey = feed.timestamp + feed.sponsorship
					+ feed.connectionType + feed.mcc + feed.mnc + feed.roaming;

			// only the first pending feed is compared with the new one
			Iterator<UsageFeed> iterator = pendingFeeds.iterator();
			// With pending [A(t0), C(t1)] and a new feed D whose key matches C, D is still
			// appended as a third feed, because only A is compared. An empty list always appends.
			if (iterator.hasNext()) {

				UsageFeed pending = iterator.next();

				String pendingFeedKey = pending.timestamp + pending.sponsorship
						+ pending.connectionType + pending.mcc + pending.mnc
						+ pending.roaming;

				if (pendingFeedKey.equalsIgnoreCase(feedKey)) {

					// One feed can carry samples from many apps once merged. This is why samples
					// is not final.
					pending.samples.addAll(feed.samples);

					merged = true;
				}
			}
			if (!merged) {
				pendingFeeds.add(feed);
			}
		}

	}

	public void startPeriodicUpload() {

		// stopUploads sets executor to null, so a fresh executor is built here after every stop.
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(1);
		}

		if (refreshTask != null) {
			// Cancelling the previous schedule keeps restarts from stacking upload tasks. The true
			// argument interrupts a run already in progress.
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// The loader is queued with no delay on the single worker thread, so it runs before the
		// first upload, which waits a full interval. scheduleAtFixedRate throws
		// IllegalArgumentException when the interval is not positive.
		executor.submit(loadPendingTask);

		refreshTask = executor.scheduleAtFixedRate(new FeedUploadTask(),
				uploadIntervalSeconds, uploadIntervalSeconds, TimeUnit.SECONDS);

	}

	public void setUploadInterval(int intervalSeconds) {

		uploadIntervalSeconds = intervalSeconds;

		startPeriodicUpload();
	}

	public void stopUploads() {

		ScheduledExecutorService ex = executor;
		// Cleared before shutdown so a later start cannot reuse a terminated executor. The wait
		// allows a running upload up to 10 seconds to end.
		executor = null;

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

	public void uploadNow() {

		// Runs the upload on the calling thread. Any feeds it fails to send stay pending and are
		// written to the file below.
		directExecutor.execute(new FeedUploadTask());

		savePendingFeeds();

	}

	private void savePendingFeeds() {

		FileOutputStream fos = null;
		ObjectOutputStream os = null;

		try {
			// MODE_PRIVATE replaces the file, so it always holds only the latest snapshot. An
			// empty list is still written.
			fos = context.openFileOutput("pending_usage_feeds",
					Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);

			synchronized (lock) {
				os.writeObject(pendingFeeds);
				os.flush();
				Logger.debug("SmbStatsUploader", "pending feeds saved Successfully");
				// The list is cleared only after writeObject succeeds, so a failed write leaves
				// the feeds in memory.
				pendingFeeds.clear();
			}

		} catch (Exception e) {
			Logger.logException(e);
		} finally {
            IoUtils.closeQuietly( os );
            IoUtils.closeQuietly( fos );
		}

	}

	private class DirectExecutor implements Executor {

		@Override	
		public void execute(Runnable command) {

			command.run();
		}
	}

	/**
	 * UsageFeed passes download as the second argument, so inBytes holds download bytes and
	 * outBytes holds upload bytes.
	 */
	public static class AppDataSample implements Serializable {

		int appId = -1;
		final double inBytes;
		final double outBytes;

		AppDataSample(int uid, double upstream, double downstream) {

			appId = uid;

			inBytes = upstream;
			outBytes = downstream;

		}
	}

	public static class UsageFeed implements Serializable {

		int resolvedUid = -1;
		final int uid;
		SponsorshipType sponsorship;
		final String timestamp;
		final String connectionType;
		final String mcc;
		final String mnc;
		final boolean roaming;

		List<AppDataSample> samples = new ArrayList<AppDataSample>();

		UsageFeed(int uid, double download, double upload,
				SponsorshipType sponsorship, String timestamp,
				String connectionType, String mcc, String mnc,boolean roaming) {
			// The raw uid is kept here, and resolvedUid goes into the sample. With a map
			// {10123→55}, uid 10123 yields appId 55 and uid 10124 stays 10124.
			this.uid = uid;

			// uid 0 is kept. Any other uid found as a key in VpnConfig.getContentIdByUid() is replaced
			// by its mapped value.
			if (uid == 0) {

				resolvedUid = uid;

			} else {

				final Map<Integer, Integer> contentIdByUid = VpnConfig
						.getContentIdByUid();

				if (contentIdByUid != null && contentIdByUid.containsKey(uid)) {

					resolvedUid = contentIdByUid.get(uid);

				} else {
					resolvedUid = uid;
				}
			}

			this.sponsorship = sponsorship;
			this.timestamp = timestamp;
			this.connectionType = connectionType;
			this.mcc = mcc;
			this.mnc = mnc;
			this.roaming=roaming;

			samples.add(new AppDataSample(resolvedUid, download, upload));
		}
	}

	private class FeedUploadTask implements Runnable {

		/**
		 * The scheduled executor reruns one FeedUploadTask instance, so this list is reused across
		 * runs.
		 */
		private final List<UsageFeed> batch = new ArrayList<SmbStatsUploader.UsageFeed>();

		public FeedUploadTask() {

		}

		public void run() {

			Logger.debug("SmbStatsUploader",
					"Total feeds to upload :" + pendingFeeds.size());

			synchronized (lock) {

				// Taking a snapshot and clearing under the lock lets enqueue keep adding to the
				// empty list while the network call runs.
				batch.addAll(pendingFeeds);
				pendingFeeds.clear();
			}

			if (!batch.isEmpty()) {

				Logger.debug("SmbStatsUploader",
						"No need to get the ids from server.");
				
				if (!upload()) {

					Logger.debug("SmbStatsUploader",
							"Feeds upload failed. Adding feeds back to the feeds to upload list.");
					synchronized (lock) {
						// Failed feeds go back after any feeds enqueued during the upload, and the
						// next run retries them.
						pendingFeeds.addAll(batch);
					}
				}

				// Emptying the batch keeps the next run of the same instance from sending these
				// feeds again.
				batch.clear();
			}
		}

		@SuppressWarnings("null")
		private boolean upload() {

			try {

				final String serializedData = buildJson();

				WebResponse response = ServerClient.updateUsage(serializedData); 
				
				// Only 200 counts as success. A 401 also reports an expired token, and every other
				// code keeps the batch for a retry.
				if(response.statusCode == 200){
					
					Logger.debug("SmbStatsUploader", "updateUsage success fully");
					
					return true;
				}else if(response.statusCode == 401) {
					VpnConfig.postTokenExpired();
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
			return false;
		}

		private String buildJson() {

			JSONObject usageObject = new JSONObject();
			JSONArray usageArray = new JSONArray();

			String jsonData;

			try {

				for (UsageFeed feed : batch) {

					JSONObject object = new JSONObject();
					JSONObject sampleObject = new JSONObject();

					object.put("timestamp", feed.timestamp);
					object.put("mcc", feed.mcc);
					object.put("mnc", feed.mnc);
					object.put("connectionType", feed.connectionType);
					object.put("roamingState", feed.roaming);
					object.put("usageType", feed.sponsorship);

					JSONArray samples = new JSONArray();
					for (AppDataSample sample : feed.samples) {

						final JSONObject appSample = new JSONObject();

						appSample.put("appId", sample.appId);
						appSample.put("inBytes", sample.inBytes);
						appSample.put("outBytes", sample.outBytes);

						samples.put(appSample);

					}

					object.put("appData", samples);
					usageArray.put(object);
				}

				usageObject.put("usage", usageArray);
				// The token is added beside the usage array, and only that array is logged below.
				usageObject.put("accessToken", VpnConfig.vpnLabel);

				jsonData = usageObject.toString();

				// the access token is left out of the log
				Logger.debug("SmbStatsUploader", "Json to upload: "
						+ usageArray.toString());

			} catch (JSONException je) // catch for jsonObject methods
			{
				je.printStackTrace();
				return null;
			}

			return jsonData;
		}
	}
}
