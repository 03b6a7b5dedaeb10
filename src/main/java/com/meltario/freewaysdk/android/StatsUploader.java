/*
 * Queues usage feeds in memory and uploads them in batches on a single-threaded scheduled
 * executor. Whatever is left can be saved to an app-private file, and a later start restores it.
 * pendingFeeds is the shared queue: addFeeds, UploadTask and savePendingFeeds move feeds in and
 * out of it while holding lock, and PendingFeedsLoader appends to it on the executor thread. start
 * must run before any scheduled upload happens, and stop cancels them and can flush on the calling
 * thread. A failed upload returns its batch to the queue, so feeds are dropped only after a 200
 * reply or once they are saved to disk.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.IoUtils;
import com.core.lib.net.WebResponse;
import com.meltario.freewaysdk.android.api.ApiRequests;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsUploader {
    static final String logTag = BuildInfo.userAgent + StringUtils.decode("");
    /**
     * Copy-on-write, so the list can be iterated and serialized while other threads add to it.
     * Multi-step moves still take lock, so an addFeeds call cannot land between a copy and the
     * clear that follows it.
     */
    final List<Feed> pendingFeeds = new CopyOnWriteArrayList();
    private final StatsManager statsManager;
    private ScheduledExecutorService executor;
    /**
     * Seconds between uploads, and also the delay before the first one; it is reread from
     * NetworkTimeouts on each start. It must be positive, because scheduleAtFixedRate rejects a
     * zero or negative period.
     */
    private int intervalSeconds;
    final Context context;
    private LinkedHashMap<String, Integer> pendingCounts = new LinkedHashMap();
    private ScheduledFuture<?> scheduledUpload;
    private final Object lock = new Object();
    private final Runnable loadTask = new PendingFeedsLoader(this);
    private ImmediateExecutor immediateExecutor;

    public StatsUploader(Context context, StatsManager statsManager) {
        this.statsManager = statsManager;
        this.context = context;

        // stop shuts this executor down and nulls it, and start recreates it when needed.
        this.executor = Executors.newScheduledThreadPool(1);
        this.immediateExecutor = new ImmediateExecutor();
    }

    public void addFeeds(List<Feed> feeds) {
        synchronized (this.lock) {
            this.pendingFeeds.addAll(feeds);
        }
    }

    /**
     * A repeated start cancels the previous schedule, interrupting any upload in progress, so
     * there is at most one periodic upload. The loader is submitted first on a one-thread pool, so
     * restored feeds are queued before the first upload. With an interval of 60, uploads run at 60
     * s, 120 s and so on.
     */
    public void start() {
        this.intervalSeconds = NetworkTimeouts.getUploadInterval();

        if (this.executor == null || this.executor.isShutdown()) {
            this.executor = Executors.newScheduledThreadPool(1);
        }

        if (this.scheduledUpload != null) {
            this.scheduledUpload.cancel(true);
            this.scheduledUpload = null;
        }

        this.executor.submit(this.loadTask);
        this.scheduledUpload = this.executor.scheduleAtFixedRate(new UploadTask(), (long)this.intervalSeconds, (long)this.intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * shutdownNow interrupts a running upload; an InterruptedException there makes uploadFeeds
     * return false, so that batch is requeued. With flushPending set, the final upload and the
     * save run on the calling thread, which blocks during the network request.
     */
    public void stop(boolean flushPending) {
        if (this.scheduledUpload != null) {
            this.scheduledUpload.cancel(true);
        }

        if (this.executor != null) {
            this.executor.shutdownNow();
            this.executor = null;
        }

        if (flushPending) {
            this.flush();
        }

    }

    /**
     * The upload runs synchronously through ImmediateExecutor. Whatever is still queued
     * afterwards, such as a failed batch or feeds added meanwhile, is then written to disk and
     * removed from memory.
     */
    public void flush() {
        this.immediateExecutor.execute(new UploadTask());
        this.savePendingFeeds();
    }

    private void savePendingFeeds() {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;

        try {
            // Mode 0 is Context.MODE_PRIVATE, so each save replaces the previous file instead of
            // appending to it.
            fos = this.context.openFileOutput("pending_usage_feeds", 0);
            oos = new ObjectOutputStream(fos);
            synchronized (this.lock) {
                // The whole CopyOnWriteArrayList is serialized, and PendingFeedsLoader reads it
                // back as a List. The clear runs only after the write succeeds, so a failed write
                // leaves the feeds queued in memory.
                oos.writeObject(this.pendingFeeds);
                this.pendingFeeds.clear();
            }
            Logger.log(logTag, "");
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(oos);
        }

    }

    // Runs each task directly on the calling thread.
    private class ImmediateExecutor implements Executor {
        private ImmediateExecutor() {
        }

        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    }

    /**
     * Each run takes a fresh batch. It drains the shared queue into its own list under lock and
     * uploads without holding the lock. On failure it appends the batch back, after any feeds
     * queued meanwhile.
     */
    private class UploadTask implements Runnable {
        private final List<Feed> pendingFeeds = new ArrayList();

        public UploadTask() {
        }

        @Override
        public void run() {
            synchronized(StatsUploader.this.lock) {
                this.pendingFeeds.addAll(StatsUploader.this.pendingFeeds);
                StatsUploader.this.pendingFeeds.clear();
            }

            if (!this.pendingFeeds.isEmpty()) {
                if (!this.uploadFeeds()) {
                    Logger.log(StatsUploader.logTag, "");
                    synchronized (StatsUploader.this.lock) {
                        StatsUploader.this.pendingFeeds.addAll(this.pendingFeeds);
                    }
                    this.pendingFeeds.clear();
                } else {
                    this.pendingFeeds.clear();
                }
            }

        }

        /**
         * Returns true only for a 200 reply. A missing auth token or a 401 calls
         * StatsManager.onAuthFailure. Those cases and every other failure return false, so the
         * caller keeps the batch.
         */
        private boolean uploadFeeds() {
            try {
                ConfigStore confStore = ServiceLocator.get(ConfigStore.class);
                String authToken = confStore.getString(ConfigStore.ConfigKey.AUTH_TOKEN);
                if (authToken == null) {
                    StatsUploader.this.statsManager.onAuthFailure();
                    return false;
                }

                String payload = null;

                try {
                    payload = this.buildPayload(authToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                WebResponse response = ApiRequests.postUsageStats(payload, true);
                if (response.statusCode == 200) {
                    return true;
                }

                if (response.statusCode == 401) {
                    StatsUploader.this.statsManager.onAuthFailure();
                }
            } catch (InterruptedException e) {
                Logger.logError(e);
            }

            return false;
        }

        /**
         * Groups feeds by name, with groups ordered by each name's first appearance. Feeds named
         * A, B, A give {"dataUsage":{"usage":{token:[{"A":[A1,A2]},{"B":[B1]}]}}}. The outer
         * while(true) runs once and returns as soon as the first iterator is exhausted.
         */
        private String buildPayload(String authToken) throws JSONException {
            JSONArray feedsPayload = new JSONArray();
            JSONObject root = new JSONObject();
            JSONObject usageRoot = new JSONObject();
            JSONObject statsObj = new JSONObject();
            Set<String> feedNames = new TreeSet();
            Iterator feedIterator = this.pendingFeeds.iterator();

            while(true) {
                while(feedIterator.hasNext()) {
                    Feed f = (Feed)feedIterator.next();
                    // TreeSet.add returns false for a name already seen, so each group is built
                    // once. The inner scan collects every feed whose name matches, ignoring case.
                    if (feedNames.add(f.feedName)) {
                        JSONObject feedObj = new JSONObject();
                        JSONArray feeds = new JSONArray();
                        feedObj.put(f.feedName, feeds);
                        feedsPayload.put(feedObj);
                        Iterator sameNameIterator = this.pendingFeeds.iterator();

                        while(sameNameIterator.hasNext()) {
                            Feed ff = (Feed)sameNameIterator.next();
                            if (f.feedName.equalsIgnoreCase(ff.feedName)) {
                                feeds.put(this.feedToJson(ff));
                            }
                        }
                    }
                }

                usageRoot.put(authToken, feedsPayload);
                root.put("usage", usageRoot);
                statsObj.put("dataUsage", root);
                return statsObj.toString();
            }
        }

        private JSONObject feedToJson(Feed f) throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("inBytes", f.inBytes);
            obj.put("outBytes", f.outBytes);
            obj.put("timestamp", f.timestamp);
            obj.put("statsInfo", this.statsInfoJson(f));
            return obj;
        }

        /**
         * WIFI feeds report only WLAN. Every other type reports WWAN, with mcc and mnc as strings,
         * plus roaming details when the feed is roaming.
         */
        private JSONObject statsInfoJson(Feed f) throws JSONException {
            JSONObject obj = new JSONObject();
            if (f.statType == StatsManager.STAT_TYPE.WIFI) {
                obj.put("connectionType", "WLAN");
            } else {
                obj.put("connectionType", "WWAN");
                obj.put("", Integer.toString(f.mcc));
                obj.put("", Integer.toString(f.mnc));
                JSONObject ri = this.roamingInfoJson(f);
                if (ri != null) {
                    obj.put("roamingInfo", ri);
                }
            }

            return obj;
        }

        private JSONObject roamingInfoJson(Feed f) throws JSONException {
            // Returning null for a feed that is not roaming leaves roamingInfo out of the
            // statistics object.
            if (!f.roaming) {
                return null;
            } else {
                JSONObject obj = new JSONObject();
                obj.put("isRoaming", true);
                obj.put("", f.roamingSid);
                obj.put("", f.roamingNid);
                return obj;
            }
        }
    }

    /**
     * Immutable record of one usage sample, persisted with Java serialization. It declares no
     * serialVersionUID, so changing its fields makes previously saved files unreadable, and
     * PendingFeedsLoader then only logs the error.
     */
    public static class Feed implements Serializable {
        final int roamingSid;
        final int roamingNid;
        final long inBytes;
        final long outBytes;
        final String timestamp;
        final StatsManager.STAT_TYPE statType;
        final boolean roaming;
        final String feedName;
        final int mcc;
        final int mnc;

        public Feed(StatsManager.STAT_TYPE statType, long bytesIn, long bytesOut, String timestamp, boolean roaming, int roamingSid, int roamingNid, int mcc, int mnc, String feedName) {
            this.statType = statType;
            this.inBytes = bytesIn;
            this.outBytes = bytesOut;
            this.timestamp = timestamp;
            this.roaming = roaming;
            this.roamingSid = roamingSid;
            this.roamingNid = roamingNid;
            this.feedName = feedName;
            this.mcc = mcc;
            this.mnc = mnc;
        }
    }
}
