/*
 * Gathers per-app byte counts and passes them to a StatsUploader as UsageFeed entries. Public
 * calls only post VpnEvent messages to a Handler on its own HandlerThread, and StatsMessageHandler
 * runs them there. That handler merges traffic updates into AppUsage records and lists them in
 * pendingUsage. collectStats then turns the native data sink feeds and the pending records into
 * feeds and reports totals to a UsageTracker. The UsageTracker is present only after initialize
 * has run. The static statsEnabled flag decides whether adding and scheduling happen at all.
 */
package com.meltario.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.core.lib.service.ServiceLocator.ServiceModule;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.vpn.usage.data.UsageTracker;
import com.meltario.vpn.base.VpnConfig;
import com.meltario.vpn.state.RequestCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Service class that takes in app traffic information reported from network layer and reports it to corresponding analytics.
 * Maintains track of app data usage - bytes up/down.
 */
public class StatsUploadManager implements ServiceModule {

    //Cached event values for mapping message codes back to events.
    static final VpnEvent[] EVENTS = VpnEvent.values();
    /**
     * Static, so it is shared by every instance. It gates adding, scheduling and updateUploaderInterval, but
     * not flushNow or setEnabled(false).
     */
    private static boolean statsEnabled = true;
    /**
     * Bound to the stats thread's looper, so every message, and with it every collectStats call
     * made here, runs on that one thread in order.
     */
    Handler handler;
    final StatsUploader uploader;
    /**
     * Seconds between START_STATS_COLLECTION runs; it is multiplied by 1000 when posted.
     */
    int intervalSeconds = VpnConfig.pollSeconds;

    //Waits for 10 seconds after a new download to flush the the new data
    boolean flushScheduled;
    /**
     * Field initializers run before the constructor body, so the callback already exists when the
     * Handler is built below.
     */
    private Handler.Callback callback = new StatsMessageHandler(this);
    private HandlerThread thread;
    private PackageManager packageManager;
    private UsageTracker usageListener;
    /**
     * Holds AppUsage records by uid, which findOrCreate looks up and recycleUsage refills.
     */
    AppUsageStore usageTracker;
    /**
     * Records changed by traffic updates since the last collectStats, which sends and then clears
     * them; only the stats thread touches it.
     */
    List<AppUsage> pendingUsage = new ArrayList<>();

    public StatsUploadManager(Context context) {
        VpnConfig.setUseSsl(true);

        // start() must come first, because getLooper() waits for a started thread's looper and
        // returns null for a thread that was never started.
        thread = new HandlerThread("Stats Uploader Thread");
        thread.start();
        handler = new Handler(thread.getLooper(), callback);
        packageManager = context.getPackageManager();
        uploader = new StatsUploader(context);
        usageTracker = new AppUsageStore();
    }

    /**
     * The int byte count is widened to double in UsageUpdate; while stats are disabled, the update
     * is dropped.
     */
    public void addDownload(int uid, int bytes, SponsorshipType sponsorshipType, VpnSettings settings) {
        if(statsEnabled)
        {
            handler.obtainMessage(VpnEvent.ADD_DOWNLOAD.ordinal(),
                    new UsageUpdate(uid, bytes, sponsorshipType, settings)).sendToTarget();
        }
    }

    /**
     * Cancels the periodic collection, then queues one final collect-and-upload. That flush runs
     * later on the stats thread, while uploader.stop() runs at once on the caller's thread.
     */
    public void flushNow() {
        handler.removeMessages(VpnEvent.START_STATS_COLLECTION.ordinal());
        handler.sendEmptyMessage(VpnEvent.FLUSH_STATS.ordinal());
        uploader.stop();
    }

    /**
     * flushNow removes any pending START message, so only one periodic chain is left; with an
     * interval of 30, the first collection runs 30000 ms later and then every 30 s.
     */
    public void scheduleCollection() {
        if(statsEnabled)
        {
            flushNow();
            handler.removeMessages(VpnEvent.STOP_STATS_COLLECTION.ordinal());
            handler.sendMessageDelayed(handler.obtainMessage(VpnEvent.START_STATS_COLLECTION.ordinal()), intervalSeconds * 1000);
            uploader.start();
        }
    }

    /**
     * The interval is stored even while stats are disabled, but the reschedule only happens when
     * they are enabled.
     */
    public void setIntervalSeconds(int interval) {
        intervalSeconds = interval;
        scheduleCollection();
    }

    /**
     * Changes only the uploader's own interval, not intervalSeconds.
     */
    public void updateUploaderInterval(int interval) {
        if(statsEnabled)
            uploader.setIntervalSeconds(interval);
    }

    /**
     * Without settings, operator and SIM id are "-1" and both flags are false. Every feed of the
     * data sink is reported as SPONSORED; traffic from addDownload keeps the type it came with.
     */
    final void collectStats() {

        VpnSettings settings = RequestCallback.getSettings();
        String operatorName, simId;
        boolean reconnect = false, active = false;

        if (settings != null) {
            reconnect = settings.getReconnecting();
            active = settings.getActive();
            operatorName = settings.getServer();
            simId = settings.getUsername();
        } else {
            operatorName = simId = "-1";
        }

        // The native sink's per-uid counts; null or empty results only report a zero usage for uid
        // 0.
        NativeDataSink.Feed apps[] = NativeDataSink.collectData();
        // One timestamp is shared by every feed built in this collection.
        String timeStamp = VpnUtils.formatCurrentTime(true);

        if ((apps != null) && (apps.length > 0)) {
            Logger.info("FreewayStatsUploadManager", "App Objects collected : " + apps.length);

            for (NativeDataSink.Feed app : apps) {
                Logger.info("FreewayStatsUploadManager", "Allowed app data ::\n" + " app.mUid : " + app.uid + "\n" + "app.mUsage.mDownload : " + app.rbytes
                        + "\n" + "app.mUsage.mUpload : " + app.tbytes + "\n" + "app.mUsage.mConnectionType : " + active);

                if (usageListener != null)
                    usageListener.reportUsage(app.uid, app.rbytes + app.tbytes);
                // A fresh record only carries this feed's values; the constructor may look up the
                // package name.
                AppUsage usage = new AppUsage(app.uid);
                usage.usage.downloadBytes = app.rbytes;
                usage.usage.uploadBytes = app.tbytes;
                usage.connectionType = active ? "wwan" : "wlan";
                usage.operatorName = operatorName;
                usage.simId = simId;
                usage.isPaid = reconnect;

                uploader.addFeed(new StatsUploader.UsageFeed(app.uid, app.rbytes, app.tbytes, SponsorshipType.SPONSORED, timeStamp, usage.connectionType, usage.operatorName, usage.simId, usage.isPaid));
                // Recycling after addFeed is needed because reset zeroes the counters; a new uid
                // seeds the store with the reset record.
                usageTracker.recycleUsage(usage);
            }

        } else {
            if (usageListener != null)
                usageListener.reportUsage(0, 0L);
        }

        // The traffic that addDownload has gathered per uid since the last collection.
        for (AppUsage usage : pendingUsage) {
            if (usageListener != null)
                usageListener.reportUsage(usage.uid, usage.usage.downloadBytes + usage.usage.uploadBytes);
            uploader.addFeed(new StatsUploader.UsageFeed(usage.uid, usage.usage.downloadBytes, usage.usage.uploadBytes, usage.usage.sponsorship,
                    timeStamp, usage.connectionType, usage.operatorName, usage.simId, usage.isPaid));
            // These records are the stored ones, so this resets their counters to zero for the
            // next period.
            usageTracker.recycleUsage(usage);
        }

        // Leaves the next collection with only the traffic that arrives after this one.
        pendingUsage.clear();
    }

    @Override
    public void initialize() {
        // Until this runs, usageListener is null and every usage report is skipped.
        usageListener = ServiceLocator.get(UsageTracker.class);
    }

    public void setEnabled(boolean enabled) {
        // Enabling still does nothing while statsEnabled is false.
        if (enabled)
            scheduleCollection();
        else
            flushNow();
    }

    public static void setStatsEnabled(boolean enabled) {
        statsEnabled = enabled;
    }

    public static boolean isStatsEnabled()
    {
        return statsEnabled;
    }

    /**
     * Per-uid counters and network details; the constructor uses the outer instance's
     * packageManager.
     */
    class AppUsage {
        final int uid;
        final String packageName;
        UsageCounters usage = new UsageCounters();
        String connectionType;
        String operatorName;
        String simId;
        boolean isPaid;

        public AppUsage(int uid) {
            // A uid of -1 is stored as 0.
            this.uid = uid == -1 ? 0 : uid;
            if (VpnConfig.isKeepAlive()) {
                // The first package for the uid is used only with keep-alive on and a uid other
                // than 0 or -1; any other case gives "generic.app".
                if ((uid != 0) && (uid != -1)) {
                    String[] packages = packageManager.getPackagesForUid(uid);
                    if (packages != null && packages.length > 0) {
                        packageName = packages[0];
                    } else {
                        packageName = "generic.app";
                    }
                } else {
                    packageName = "generic.app";
                }
            } else {
                packageName = "generic.app";
            }
        }

        /**
         * uid and packageName are final, so they survive; sponsorship falls back to NONSPONSORED
         * until the next update sets it.
         */
        void reset() {
            usage.downloadBytes = 0;
            usage.uploadBytes = 0;
            usage.sponsorship = SponsorshipType.NONSPONSORED;
            operatorName = simId = connectionType = "";
            isPaid = false;
        }

        /**
         * The private constructor can only be called from within StatsUploadManager.
         */
        class UsageCounters {
            int uploadBytes;
            int downloadBytes;
            SponsorshipType sponsorship;

            private UsageCounters() {
            }
        }
    }

    /**
     * Carries one traffic update from the caller's thread to the stats thread; every field is set
     * once in the constructor.
     */
    class UsageUpdate {
        final double bytes;
        final int uid;
        final SponsorshipType sponsorship;
        final VpnSettings network;

        UsageUpdate(int uid, double bytes, SponsorshipType sponsorship, VpnSettings settings) {
            this.bytes = bytes;
            this.uid = uid;
            this.sponsorship = sponsorship;
            this.network = settings;
        }
    }

    /**
     * A linear list, so both lookups scan every stored record.
     */
    class AppUsageStore {
        private List<AppUsage> usages = new ArrayList<>();

        private AppUsageStore() {
        }

        /**
         * Compares the uid as passed against the stored uid; a miss creates a record and appends
         * it.
         */
        AppUsage findOrCreate(int uid) {

            for (AppUsage usage : usages) {
                if (usage.uid == uid) {
                    return usage;
                }
            }

            AppUsage temp = new AppUsage(uid);
            usages.add(temp);
            return temp;
        }

        /**
         * Resets first; the record is added only if no stored record has the same uid, so a
         * duplicate is dropped.
         */
        void recycleUsage(AppUsage temp) {
            temp.reset();
            for (AppUsage usage : usages) {
                if (usage.uid == temp.uid) {
                    return;
                }
            }
            usages.add(temp);
        }

    }
}
