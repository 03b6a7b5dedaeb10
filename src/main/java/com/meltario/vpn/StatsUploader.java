/*
 * Collects per-app usage feeds in memory, uploads them periodically as one JSON payload and keeps
 * unsent ones on disk between runs. Callers add feeds through addFeed; start loads saved feeds
 * with FeedLoader and schedules UploadTask on a single-thread scheduler, while uploadNow runs one
 * upload on the calling thread. UploadTask moves the shared feeds list into its own pending list
 * under lock, posts it through ServerClient and puts the feeds back on failure. stop and uploadNow
 * then serialize whatever is left to "pending_usage_feeds", and after each upload reportUsage
 * records per-campaign totals and appends CSV lines.
 */
package com.meltario.vpn;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.core.lib.net.WebResponse;
import com.core.lib.util.IoUtils;
import com.core.lib.util.Logger;
import com.meltario.vpn.api.ServerClient;
import com.meltario.vpn.base.VpnConfig;
import com.meltario.vpn.usage.data.UsageStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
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

public class StatsUploader {

    // ------------------------------------------------------------
    // Serializable records
    // ------------------------------------------------------------

    public static class UsageRecord implements Serializable {
        int itemId = -1;   // campaignId if sponsored else contentId
        /**
         * JSON key, "campaignId" or "contentId", under which buildPayload writes itemId for this
         * record.
         */
        private String idKind;
        final double downlinkBytes;
        final double uplinkBytes;

        UsageRecord(int aId, double in, double out, String category) {
            itemId = aId;
            downlinkBytes = in;
            uplinkBytes = out;
            idKind = category;
        }
    }

    /**
     * One batch of usage for an app, timestamp and network, with its id resolved in the
     * constructor; records holds at most one entry when built and grows when addFeed merges later
     * feeds into it.
     */
    public static class UsageFeed implements Serializable {
        int reportedId = -1;
        final int campaignId;
        final String timestamp;
        SponsorshipType category;
        final String networkType;
        final String appId;
        List<UsageRecord> records = new ArrayList<UsageRecord>();
        final String source;
        final boolean flagged;

        UsageFeed(int aId, double in, double out, SponsorshipType category,
                String timestamp, String networkType, String appId, String source, boolean flagged) {
            campaignId = aId;
            // The starting category depends only on VpnConfig.isVerbose; the lookup below can
            // still raise it to SPONSORED.
            this.category = VpnConfig.isVerbose() ? SponsorshipType.SPONSORED : SponsorshipType.NONSPONSORED;
            SponsorshipType originalCategory = this.category;
            String label;
            // Id 0 is reported as it is; otherwise aId is looked up as a uid, and if its content
            // id maps to a campaign the feed becomes sponsored. For example aId 42 with {42→7} and
            // {7→300} reports campaignId 300, with only {42→7} it reports contentId 7, and with
            // neither it reports contentId 42.
            if (campaignId == 0) {
                reportedId = campaignId;
                label = "contentId";
            } else {
                // check if there is an error code for matching the id
                Map<Integer, Integer> contentIdByUid = VpnConfig.getContentIdByUid();
                if (contentIdByUid != null && contentIdByUid.containsKey(campaignId)) {
                    final Integer contentId = contentIdByUid.get(campaignId);
                    Map<Integer, Integer> campaignIdByContentId = VpnConfig.getCampaignIdByContentId();
                    if (campaignIdByContentId != null && campaignIdByContentId.containsKey(contentId)) {
                        reportedId = campaignIdByContentId.get(contentId);
                        label = "campaignId";
                        this.category = SponsorshipType.SPONSORED;
                    } else {
                        reportedId = contentIdByUid.get(campaignId);
                        label = "contentId";
                    }
                } else {
                    reportedId = campaignId;
                    label = "contentId";
                }
            }
            this.timestamp = timestamp;
            this.networkType = networkType;
            this.appId = appId;
            this.source = source;
            this.flagged = flagged;

            // A non-sponsored feed keeps no record unless strict mode is on, so it adds nothing to
            // the payload even though it is still queued.
            if (this.category == SponsorshipType.SPONSORED || VpnConfig.isStrictMode()) {
                records.add(new UsageRecord(reportedId, in, out, label));
            } else {
                Logger.debug("FreewayStatsUploader", "******Not collecting non-sponsored usages******");
            }
        }
    }


    // --- fields ---

    final List<UsageFeed> feeds = new CopyOnWriteArrayList<UsageFeed>();

    /**
     * Both the initial delay and the period of the upload schedule, in seconds;
     * scheduleAtFixedRate throws IllegalArgumentException if it is 0 or less.
     */
    private int intervalSeconds = VpnConfig.timeoutSeconds;
    /**
     * Guards the compound steps on feeds (merge, snapshot-and-clear, save-and-clear) so a feed
     * added between copying and clearing is not lost; the CopyOnWriteArrayList alone only makes
     * single calls atomic.
     */
    private final Object lock = new Object();

    /**
     * Created once and resubmitted on every start, so each start reads the saved file again if it
     * exists.
     */
    private final Runnable loadPendingTask = new FeedLoader(this);
    private ScheduledFuture<?> scheduledTask;
    final Context context;
    private ScheduledExecutorService scheduler;
    /**
     * Runs uploadNow's task synchronously on the caller's thread.
     */
    private DirectExecutor executor ;

    public StatsUploader(Context context) {
        this.context = context;
        // The constructor already creates the scheduler; start only recreates it after stop has
        // set it to null.
        scheduler = Executors.newScheduledThreadPool(1);
        executor = new DirectExecutor();
    }

    // Merges the records of the new feed into the first pending feed when
    // its key matches; otherwise the feed is added as a new pending feed.

    public void addFeed(UsageFeed newFeed) {
        synchronized (lock) {
            boolean appended = false; // tells whether the records were merged
            // The key joins the grouping fields as text with no separator, for example
            // "t1SPONSOREDWLANapp1srcfalse"; null fields become "null", and the comparison ignores
            // case.
            final String newKey = newFeed.timestamp + newFeed.category + newFeed.networkType +
                    newFeed.appId + newFeed.source + newFeed.flagged ;

            for (UsageFeed existing : feeds) {
                final String existingKey = existing.timestamp + existing.category + existing.networkType +
                        existing.appId + existing.source + existing.flagged ;

                if (existingKey.equalsIgnoreCase(newKey)) {
                    for (UsageRecord usage : newFeed.records) {
                        existing.records.add(usage);
                    }
                    appended = true;
                }
                // Because of this break only feeds.get(0) is compared: with feeds [A, B] and a new
                // feed keyed like B, it is added as a third entry instead of being merged into B;
                // an empty list simply receives the new feed.
                break;
            }
            if (!appended) {
                feeds.add(newFeed);
            }
        }
    }

    public void start() {
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        // Cancelling with interruption can stop a running upload; if ServerClient.updateUsage then
        // throws InterruptedException, upload returns false and the feeds go back into feeds.
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
        // The single-thread scheduler runs the loader first, and the first upload comes only after
        // intervalSeconds.
        scheduler.submit(loadPendingTask);
        scheduledTask = scheduler.scheduleAtFixedRate(
                new UploadTask(), intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    public void setIntervalSeconds(int intervalSec) {
        intervalSeconds = intervalSec;
        // Restarting applies the new period at once and also reloads the pending file.
        start();
    }

    public void stop() {
        // shuts down the scheduler and saves the pending feeds
        ScheduledExecutorService local = scheduler;
        // Setting the field to null first lets a later start build a fresh scheduler, since a
        // shut-down executor rejects new tasks.
        scheduler = null;
        if (local != null) {
            // shutdown cancels the periodic UploadTask under the executor's default policy and
            // lets a running one finish; the wait is capped at 10 seconds, and saving proceeds
            // either way.
            local.shutdown();
            try {
                local.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Saving after the scheduler stops also writes feeds that a final failed upload put back,
        // then clears them from memory.
        savePendingFeeds();
    }

    public void uploadNow() {
        // Runs synchronously, so the caller blocks for the whole network request; feeds that a
        // failed upload returns are then written to disk and cleared from memory.
        executor.execute(new UploadTask());
        savePendingFeeds();
    }

    private void savePendingFeeds() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces the file, so each save overwrites the previous list; an empty
            // list is written too.
            fos = context.openFileOutput("pending_usage_feeds", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            synchronized (lock) {
                oos.writeObject(feeds);
                Logger.debug("FreewayStatsUploader", "pending feeds saved Successfully");
                // Clearing happens only after writeObject succeeds, so a failed save keeps the
                // feeds in memory.
                feeds.clear();
            }
        } catch (final Exception e) {
            Logger.logException(e);
        } finally {
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(oos);
        }
    }

    public void reportUsage(final String usage, final int responseCode, final boolean isSuccess) {

        // Nothing is recorded while no session is active.
        if (!VpnConfig.isSessionActive()) return;

        try {
            final UsageStore appUsage = UsageStore.getInstance(context);
            // collecting all sponsored usages in this file
            final JSONArray jUsage = (new JSONObject(usage)).getJSONArray("sponsoredUsage");
            for (int i = 0; i < jUsage.length(); i++) {
                final JSONObject o = jUsage.getJSONObject(i);
                // optInt returns 0 when an entry carries "contentId" instead of "campaignId", so
                // such entries are recorded under id 0.
                int campaignId = o.optInt("campaignId");
                int appId = resolveAppId(campaignId);
                long in = o.optLong("downlinkBytes");
                long out = o.optLong("uplinkBytes");
                long total = in + out;
                // "server_<id>" holds a running total: with prevTotal 5000, in 1000 and out 200, a
                // successful upload stores 6200, while the CSV line shows the value from before
                // the addition.
                final long prevTotal = appUsage.getLong("server_" + campaignId);
                if (isSuccess) appUsage.putLong("server_" + campaignId, total + prevTotal);
                String msg = formatUsageLine("SENT", campaignId, appId, in, out,
                        VpnConfig.getElapsed(campaignId), prevTotal, "", responseCode);
                writeUsageLine(msg);
                Log.i("Stats", msg);
            }
            Log.i("Stats", "\n\n******************** Upload Info End *****************************\n\n");
        } catch (final JSONException e1) {
            e1.printStackTrace();
        }

    }

    // ========================================================================
    // Inner / nested classes
    // ========================================================================

    /** Runs immediately on the calling thread — no async. */
    private class DirectExecutor implements Executor {
        @Override
        public void execute(final Runnable command) {
            command.run();
        }
    }

    /** Periodic upload of accumulated feeds to the server. */
    private class UploadTask implements Runnable {

        /**
         * Each UploadTask owns this list; the scheduled instance reuses it every period and
         * empties it at the end of run.
         */
        private final List<UsageFeed> pendingFeeds = new ArrayList<UsageFeed>();

        public UploadTask() {
        }

        @Override
        public void run() {
            Logger.debug("FreewayStatsUploader", "Total feeds to upload :" + feeds.size());
            synchronized (lock) {
                // Copying and clearing under lock hands off the current feeds, so addFeed calls
                // made during the upload go to the emptied shared list.
                pendingFeeds.addAll(feeds);
                feeds.clear();
            }

            if (!pendingFeeds.isEmpty()) {
                Logger.debug("FreewayStatsUploader", "No need to get the ids from server.");
                final boolean isUpload = upload();
                // On failure the snapshot is appended after any feeds added meanwhile, so they are
                // retried next period or written by savePendingFeeds.
                if (!isUpload) {
                    Logger.debug("FreewayStatsUploader", "Feeds upload failed. Adding feeds back to the feeds to upload list.");
                    synchronized (lock) {
                        feeds.addAll(pendingFeeds);
                    }
                }
                pendingFeeds.clear();
            }
        }

        private boolean upload() {
            String json = buildPayload();
            Logger.debug("FreewayStatsUploader", "Uploaded Json " + json);
            WebResponse response;
            try {
                // An InterruptedException, for example after start cancels a running task, counts
                // as a failed upload.
                response = ServerClient.updateUsage(json);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            // Only status 200 counts as success; every other status returns false so the feeds are
            // retried.
            if (response.statusCode == 200) {
                String debugInfo = "\n\n******************* Upload Json Starts ******************************\n\n" + json;
                writeDebugLog(debugInfo + "\n\n******************* Upload Json Ends ******************************\n\n");
                Logger.debug("FreewayStatsUploader", "updateUsage success fully");
                reportUsage(json, response.statusCode, true);
                return true;
            }
            if (response.statusCode == 401) {
                // A 401 also signals an expired token through VpnConfig before the failure is
                // reported.
                VpnConfig.postTokenExpired();
            }
            reportUsage(json, response.statusCode, false);
            return false;
        }

        // Builds the upload body; returns null if the JSON can't be built
        private String buildPayload() {
            // The body has the shape
            // {"sponsoredUsage":[...],"nonSponsoredUsage":{"wwan":[...],"wlan":[...]},"token":...},
            // and each entry holds timestamp, the record's id under idKind, downlinkBytes and
            // uplinkBytes.
            JSONObject payload = new JSONObject();
            JSONArray sponsoredUsage = new JSONArray();
            JSONObject nonSponsoredUsage = new JSONObject();
            JSONArray wwanUsage = new JSONArray();
            JSONArray wlanUsage = new JSONArray();
            String json;
            try {
                for (UsageFeed feed : pendingFeeds) {
                    // Sponsored feeds go to sponsoredUsage whatever their network; the others are
                    // split by networkType, and a non-sponsored feed with any other network type
                    // is left out.
                    if (feed.category == SponsorshipType.SPONSORED) {
                        for (UsageRecord record : feed.records) {
                            JSONObject entry = new JSONObject();
                            entry.put("timestamp", feed.timestamp);
                            entry.put(record.idKind, record.itemId);
                            entry.put("downlinkBytes", record.downlinkBytes);
                            entry.put("uplinkBytes", record.uplinkBytes);
                            sponsoredUsage.put(entry);
                        }
                        continue;
                    }
                    if ("WWAN".equalsIgnoreCase(feed.networkType)) {
                        for (UsageRecord record : feed.records) {
                            JSONObject entry = new JSONObject();
                            entry.put("timestamp", feed.timestamp);
                            entry.put(record.idKind, record.itemId);
                            entry.put("downlinkBytes", record.downlinkBytes);
                            entry.put("uplinkBytes", record.uplinkBytes);
                            wwanUsage.put(entry);
                        }
                        continue;
                    }
                    if ("WLAN".equalsIgnoreCase(feed.networkType)) {
                        for (UsageRecord record : feed.records) {
                            JSONObject entry = new JSONObject();
                            entry.put("timestamp", feed.timestamp);
                            entry.put(record.idKind, record.itemId);
                            entry.put("downlinkBytes", record.downlinkBytes);
                            entry.put("uplinkBytes", record.uplinkBytes);
                            wlanUsage.put(entry);
                        }
                    }
                }
                nonSponsoredUsage.put("wwan", wwanUsage);
                nonSponsoredUsage.put("wlan", wlanUsage);
                payload.put("sponsoredUsage", sponsoredUsage);
                payload.put("nonSponsoredUsage", nonSponsoredUsage);
                payload.put("token", VpnConfig.vpnLabel);
                json = payload.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // A null result is passed on to upload as the request body.
                json = null;
            }
            return json;
        }

    }
    private static int resolveAppId(int campaignId) {
        // Results are cached in VpnConfig.getCounters by campaign id. On a miss the campaign map
        // is searched by value, so {7→300} with campaignId 300 returns 7 and caches 300→7; -1 is
        // returned, and not cached, when nothing matches.
        final Integer cached = VpnConfig.getCounters().get(campaignId);
        if (cached != null) return cached;
        Map<Integer, Integer> campaignIdByContentId = VpnConfig.getCampaignIdByContentId();
        if (campaignIdByContentId != null) {
            for (final Map.Entry<Integer, Integer> entry : campaignIdByContentId.entrySet()) {
                int appId = entry.getKey();
                int errId = entry.getValue();
                if (errId == campaignId) {
                    VpnConfig.getCounters().put(errId, appId);
                    return appId;
                }
            }
        }
        return -1;
    }


    private void writeDebugLog(String debugInfo) {

        // Logging happens only once the tunnel is ready, appending to a file in the app's files
        // directory named by the tunnel id.
        if (VpnConfig.isTunnelReady()) {
            try {
                File logFile = new File(context.getFilesDir(), VpnConfig.getTunnelId());
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                FileOutputStream fOut = new FileOutputStream(logFile, true);
                PrintWriter myOutWriter = new PrintWriter(fOut);
                myOutWriter.println(debugInfo);
                myOutWriter.flush();
                myOutWriter.close();
                fOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.i("FreewayStatsUploader", "******* File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private static void writeUsageLine(String usage) {

        try {
            // The CSV file on external storage is named by the session name; the header and a
            // blank line are written only when the file is first created.
            File usageFile = new File(Environment.getExternalStorageDirectory() + "/" + VpnConfig.getSessionName());
            if (!usageFile.isFile()) {
                usageFile.createNewFile();
                usage = csvHeader() + "\n\n" + usage;
            }
            FileOutputStream fOut = new FileOutputStream(usageFile, true);
            PrintWriter myOutWriter = new PrintWriter(fOut);
            myOutWriter.println(usage);
            myOutWriter.flush();
            myOutWriter.close();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("FreewayStatsUploader", "******* File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    private static String csvHeader() {
        final List<String> header = new ArrayList<String>();
        // Eleven column names, joined by commas.
        header.add("Timestamp");
        header.add("Status");
        header.add("Campaign_ID");
        header.add("App_ID");
        header.add("InBytes");
        header.add("OutBytes");
        header.add("TotalBytes");
        header.add("Last_Total_From_Server");
        header.add("Current_Total_As_Per_Client");
        header.add("EndTime");
        header.add("HttpStatusCode");
        return TextUtils.join(",", header);
    }

    private static String formatUsageLine(String status, int campaignId, int appId,
                                          long in, long out, long time, long prevTotal, String traffic,
                                          int responseCode) {
        // Produces eleven comma-joined fields: the current time, then the arguments in parameter
        // order, with in + out placed after out.
        final List<String> metrics = new ArrayList<String>();
        metrics.add(VpnUtils.formatCurrentTime(true));
        metrics.add(status);
        metrics.add(String.valueOf(campaignId));
        metrics.add(String.valueOf(appId));
        metrics.add(String.valueOf(in));
        metrics.add(String.valueOf(out));
        metrics.add(String.valueOf(in + out));
        metrics.add(String.valueOf(time));
        metrics.add(String.valueOf(prevTotal));
        metrics.add(traffic);
        metrics.add(String.valueOf(responseCode));
        return TextUtils.join(",", metrics);

    }
}
