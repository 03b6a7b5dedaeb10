package com.meltario.freeway.android;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.base.event.bus.Event;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.corelib.base.service.Callbacks;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.Utils.ListType;
import com.meltario.freeway.android.catalog.ApiEndpoints;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Claim;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Content;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.GeoFence;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.GeoPoint;
import com.meltario.freeway.android.util.TimeConverter;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.usage.data.UsageEvent;
import com.meltario.vpn.usage.data.UsageSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalog hub. It owns the {@link CatalogProvider} (cached and fetched catalog), sorts its
 * campaigns into the lists the screens show ({@link ListType}), keeps the state of the ongoing
 * offers (claims, data used, end times) and announces every change through {@link #stateHolder}:
 * AVAILABLE whenever the lists were rebuilt (from a catalog or after a campaign changed state),
 * UI_UPDATE when a setting asks the screens to redraw, NO_CHANGE when the server had nothing new,
 * NOT_AVAILABLE (with a {@link FetchState}) when there is no catalog.
 */
public class CatalogManager implements ServiceLocator.ServiceModule {

    private static final String TAG = "CatalogManager";

    /** updateOngoingStatus checks the ongoing offers at most this often (server time). */
    private static final long STATUS_INTERVAL_MS = 15 * 1000L;

    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /**
     * The kind of catalog update. The state qualifies NOT_AVAILABLE (why there is no catalog); it
     * is kept on the constant, so it stays until it is set again.
     */
    public enum UpdateType {
        NO_CHANGE, UI_UPDATE, AVAILABLE, NOT_AVAILABLE;

        private FetchState state = FetchState.NOT_INITIATED;

        public FetchState getState() {
            return state;
        }

        public void setState(FetchState state) {
            this.state = state;
        }
    }

    public enum FetchState {
        NOT_INITIATED, NETWORK_FETCH_FAILED, NO_LOCATION, FILE_LOAD_FAILED
    }

    /** Told how much of its data a claimed offer has used, in percent, whenever that changes. */
    public interface CampaignProgressListener {
        void onProgress(Campaign campaign, int percentage);
    }

    /** Told, with the catalog address, once the lists were rebuilt from a catalog. */
    interface RefreshObserver {
        void onRefreshed(String url);
    }

    /**
     * What the VPN needs of the active offers, keyed by package name or content (app) id. A usage
     * session is built as the VPN reads it: (content id, campaign id, start, end or -1, data
     * limit or -1).
     */
    public static class CatalogSnapshot {
        public final Map<String, UsageSession> usageByPackage = new HashMap<String, UsageSession>();
        public final Map<Integer, Integer> campaignIdByAppId = new HashMap<Integer, Integer>();
        public final Map<Integer, String> packageByAppId = new HashMap<Integer, String>();
        public final Map<Integer, Content> appByAppId = new HashMap<Integer, Content>();
    }

    /** Every change is announced, also a repeated value. Starts NOT_AVAILABLE (NOT_INITIATED). */
    public final Event<UpdateType> stateHolder = Event.create(Event.NotifyMode.NEVER);

    public CatalogProvider campaignStore;

    /** Server time of the last check of the ongoing offers; 0 makes the next call check. */
    long lastRefreshTime;

    RefreshObserver observer;

    private final Context context;
    private AppSettings settings;
    private TaskScheduler scheduler;
    private Handler refreshHandler;
    private ScheduledFuture<?> refreshTask;

    /** Replaced as a whole on every rebuild; the lists in it are never changed afterwards. */
    private volatile Map<ListType, List<Campaign>> campaignLists = new EnumMap<ListType, List<Campaign>>(ListType.class);

    private final List<CampaignListener> listeners = new CopyOnWriteArrayList<CampaignListener>();
    private final List<CampaignProgressListener> progressListeners = new CopyOnWriteArrayList<CampaignProgressListener>();
    private final Map<Integer, Integer> lastProgress = new HashMap<Integer, Integer>();

    public CatalogManager(Context context) {
        this.context = context;
        stateHolder.setValue(UpdateType.NOT_AVAILABLE);
    }

    /**
     * Builds the provider, which loads the cached catalog at once. Runs on the main thread after
     * every service is registered, so the provider finds the services it looks up.
     */
    @Override
    public void initialize() {
        settings = ServiceLocator.get(AppSettings.class);
        scheduler = ServiceLocator.get(TaskScheduler.class);
        refreshHandler = new Handler(Looper.getMainLooper(), new RefreshTick());
        campaignStore = new CatalogProvider(context, new StatusCallback(), this);
        campaignStore.init();
    }

    /** Sets the provider's outcome (NO_CHANGE, NOT_AVAILABLE) on the state holder. */
    private class StatusCallback implements Callbacks.Callback<UpdateType> {
        @Override
        public void onResult(UpdateType result) {
            stateHolder.setValue(result);
        }
    }

    /** Each scheduled tick fetches the catalog again. */
    private class RefreshTick implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == TaskScheduler.MESSAGE_TICK) {
                refreshImmediately();
                return true;
            }
            return false;
        }
    }

    // ---------------------------------------------------------------- fetch and refresh

    /** Fetches the catalog from the server now. */
    public void refreshImmediately() {
        campaignStore.fetchCatalog();
    }

    /** Rebuilds the lists from the provider's campaigns on the handler's thread, then AVAILABLE. */
    public void refreshCampaigns(Handler handler) {
        handler.post(new LoadTask(this, "refreshCampaigns", getCatalogUrl(), null));
    }

    /**
     * Fetches the catalog every updateFrequency seconds (the catalog's updateFrequency). A value of
     * 0 or less only cancels the running schedule.
     */
    public void scheduleRefresh(int updateFrequency) {
        cancelRefresh();
        if (updateFrequency > 0) {
            refreshTask = scheduler.scheduleAtFixedRate(refreshHandler, updateFrequency, updateFrequency, TimeUnit.SECONDS);
        }
    }

    public void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
    }

    /**
     * Drops the stored update time, so the next fetch sends no If-Modified-Since and the server
     * returns the whole catalog again.
     */
    public void resetCampaigns() {
        settings.put(ConfigKey.LAST_CATALOG_UPDATE_TIME, null, true);
    }

    /** Forgets the catalog (logout): deletes the cache files and empties every list. */
    public void clearCampaignGroups() {
        campaignLists = new EnumMap<ListType, List<Campaign>>(ListType.class);
        synchronized (lastProgress) {
            lastProgress.clear();
        }
        campaignStore.clearCache();
    }

    /**
     * Rebuilds the lists (type limits the rebuild to one list, null rebuilds all), then announces
     * AVAILABLE. key names the rebuild in the log, url is the catalog it comes from.
     */
    void rebuildCampaignLists(String key, String url, ListType type) {
        Logger.log(TAG, key + ": rebuilding campaign lists from " + url);
        applyLists(type);
        stateHolder.setValue(UpdateType.AVAILABLE);
    }

    /** Rebuilds the lists now and announces AVAILABLE (the campaigns changed outside a fetch). */
    public void notifyCatalogAvailable() {
        applyLists(null);
        stateHolder.setValue(UpdateType.AVAILABLE);
    }

    /**
     * Called when something the lists depend on changed (sponsorship, operator): rebuilds them
     * unless there is no catalog yet.
     */
    public void notifyIfAvailable() {
        UpdateType current = stateHolder.getValue();
        if (current != null && current != UpdateType.NOT_AVAILABLE) {
            refreshCampaigns(campaignStore.getHandler());
        }
    }

    /** The location restriction was switched on or off: the location-bound offers change. */
    public void notifyAvailabilityChanged(boolean locationRestricted) {
        Logger.log(TAG, "location restriction: " + locationRestricted);
        refreshList();
    }

    /** Rebuilds the lists and announces UI_UPDATE. */
    public void refreshList() {
        applyLists(null);
        stateHolder.setValue(UpdateType.UI_UPDATE);
    }

    /** Checks the ongoing offers at once. */
    public void refresh() {
        lastRefreshTime = 0;
        updateOngoingStatus();
    }

    // ---------------------------------------------------------------- ongoing status

    /** Moves the stored server time forward (the timer calls this on every tick). */
    public void advanceServerTime(int millis) {
        long serverTime = settings.getLong(ConfigKey.CURRENT_SERVER_TIME, true);
        if (serverTime > 0) {
            settings.set(ConfigKey.CURRENT_SERVER_TIME, serverTime + millis, true);
        }
    }

    /**
     * Runs on the main thread (every timer tick); checks at most once per interval. Brings the
     * claimed offers up to date with the data the VPN counted, tells the progress listeners, and
     * marks offers and rewards whose data or time ran out. When a campaign changed state or an
     * upcoming offer started, the lists are rebuilt and AVAILABLE is announced.
     */
    public void updateOngoingStatus() {
        long now = getServerTime();
        if (lastRefreshTime != 0 && now - lastRefreshTime < STATUS_INTERVAL_MS) {
            return;
        }
        lastRefreshTime = now;
        boolean changed = false;
        for (Campaign campaign : snapshotCampaigns()) {
            if (campaign.isFromClaim() || campaign.isExhausted()) {
                continue;
            }
            if (campaign.isRewardCampaign()) {
                if (isTaken(campaign) && campaign.getEndTimeMillis() > 0 && now > campaign.getEndTimeMillis()) {
                    campaign.setExhaustion(UsageEvent.ExhaustionType.TIME, true);
                    changed = true;
                }
            } else if (campaign.isClaimed()) {
                if (campaign.getEndTimeMillis() > 0 && now > campaign.getEndTimeMillis()) {
                    campaign.setExhaustion(UsageEvent.ExhaustionType.TIME, true);
                    campaign.setClaimed(false);
                    changed = true;
                } else if (updateUsage(campaign)) {
                    changed = true;
                }
            }
        }
        List<Campaign> upcoming = campaignLists.get(ListType.UPCOMMING);
        if (upcoming != null) {
            for (Campaign campaign : upcoming) {
                if (campaign.getStartTimeMillis() <= now) {
                    changed = true;
                    break;
                }
            }
        }

        if (changed) {
            notifyCatalogAvailable();
        }
    }

    /**
     * Takes the data the VPN counted for a claimed offer, tells the progress listeners when the
     * percentage moved, and returns true when the data limit was reached.
     */
    private boolean updateUsage(Campaign campaign) {
        long consumed = RequestCallback.getUsedData(context, campaign.getCampaignId());
        if (consumed > campaign.getCurrentUsage()) {
            campaign.setCurrentUsage(consumed);
        }
        long limit = campaign.getUsage();
        if (limit <= 0) {
            return false;
        }
        int percentage = (int) Math.min(100L, campaign.getCurrentUsage() * 100L / limit);
        Integer previous;
        synchronized (lastProgress) {
            previous = lastProgress.put(campaign.getCampaignId(), percentage);
        }
        if (previous == null || previous != percentage) {
            for (CampaignProgressListener listener : progressListeners) {
                listener.onProgress(campaign, percentage);
            }
        }
        if (campaign.getCurrentUsage() >= limit) {
            campaign.setCurrentUsage(limit);
            campaign.setExhaustion(UsageEvent.ExhaustionType.DATA, true);
            campaign.setClaimed(false);
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- rewards and top-ups

    /** Ids of the rewards claimed and not yet completed, comma separated ("" when none). */
    public String getClaimedIdsString() {
        List<String> ids = new ArrayList<String>();
        for (Campaign campaign : snapshotCampaigns()) {
            if (campaign.isRewardCampaign() && !campaign.isFromClaim() && isTaken(campaign)) {
                ids.add(String.valueOf(campaign.getCampaignId()));
            }
        }
        return TextUtils.join(",", ids);
    }

    /**
     * Applies a getRewardStatus answer. It has the catalog's shape: "completedRewards" and
     * "pendingRewards" entries (id under "", claimId, claimedOn, rewardedOn or conversionUrl) and
     * optionally "balance". A completed reward stops being tracked.
     */
    public void applyRewardsResponse(JSONObject response) {
        if (response == null) {
            return;
        }
        String balance = response.optString("balance");
        if (!TextUtils.isEmpty(balance)) {
            settings.set(ConfigKey.BALANCE, balance, true);
        }
        applyRewardClaims(response.optJSONArray("completedRewards"), "completedRewards");
        applyRewardClaims(response.optJSONArray("pendingRewards"), "pendingRewards");
        notifyCatalogAvailable();
    }

    private void applyRewardClaims(JSONArray array, String section) {
        if (array == null) {
            return;
        }
        RewardCompletionTracker tracker = ServiceLocator.get(RewardCompletionTracker.class);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Claim claim = new Claim(item, section, true, false);
            Campaign reward = findCampaign(claim.getCampaignId(), true, false);
            if (reward == null) {
                continue;
            }
            if (claim.getClaimId() != 0) {
                reward.setClaimId(claim.getClaimId());
            }
            if (claim.isCompleted()) {
                reward.setPending(false);
                reward.setClaimed(false);
                reward.setTopup(true);
                reward.setRewardedOn(claim.getRewardedOn());
                if (reward.getContent() != null) {
                    tracker.clearRewardIfMatches(reward.getContent().getPackageName(), reward.getCampaignId());
                }
            } else if (claim.isPending()) {
                reward.setPending(true);
            }
        }
    }

    /**
     * A top-up status from the server: a COMPLETED top-up stops being pending (with its redeem
     * date when given). The listeners get every status, also a failed request's.
     */
    public void onRewardStatusChanged(int topupId, String status, String error, String redeemedDate) {
        Campaign topup = findCampaign(topupId, false, true);
        if (topup != null && TopupStatusManager.TopupStatus.COMPLETED.toString().equalsIgnoreCase(status)) {
            topup.setPending(false);
            topup.setTopup(true);
            if (!TextUtils.isEmpty(redeemedDate)) {
                topup.setRedeemedOn(redeemedDate);
                topup.setRedeemedTime(TimeConverter.parseTimeMillis(redeemedDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true));
            }
        }
        for (CampaignListener listener : listeners) {
            listener.onTopUpStatus(topupId, status, error);
        }
    }

    /** Adds a campaign made outside the catalog (a top-up just submitted). */
    public void addCampaign(Campaign campaign) {
        campaignStore.getCampaigns().add(campaign);
    }

    /** The top-ups, newest first. */
    public List<Campaign> getRedeemableCampaigns() {
        List<Campaign> topups = new ArrayList<Campaign>();
        for (Campaign campaign : snapshotCampaigns()) {
            if (campaign.isFromClaim()) {
                topups.add(campaign);
            }
        }
        Collections.sort(topups, new Comparator<Campaign>() {
            @Override
            public int compare(Campaign first, Campaign second) {
                return Long.compare(second.getRedeemedTime(), first.getRedeemedTime());
            }
        });
        return topups;
    }

    /** The amount topped up on the current (server, UTC) day, pending or completed. */
    public int getPendingAmount() {
        long today = getServerTime() / DAY_MS;
        int total = 0;
        for (Campaign campaign : snapshotCampaigns()) {
            if (campaign.isFromClaim() && campaign.getRedeemedTime() > 0
                    && campaign.getRedeemedTime() / DAY_MS == today) {
                total += campaign.getAmount();
            }
        }
        return total;
    }

    // ---------------------------------------------------------------- queries

    /** The campaign with this id; isReward and isTopup choose among offers, rewards and top-ups. */
    public Campaign findCampaign(int id, boolean isReward, boolean isTopup) {
        for (Campaign campaign : snapshotCampaigns()) {
            if (campaign.getCampaignId() == id && campaign.isRewardCampaign() == isReward
                    && campaign.isFromClaim() == isTopup) {
                return campaign;
            }
        }
        return null;
    }

    /** A copy of one list; empty before the first rebuild. */
    public List<Campaign> getCampaignsByType(ListType type) {
        List<Campaign> list = campaignLists.get(type);
        return list == null ? new ArrayList<Campaign>() : new ArrayList<Campaign>(list);
    }

    /** The offers that can be claimed now (offers and rewards of the CURRENT list). */
    public List<Campaign> getEligibleCampaigns() {
        return getCampaignsByType(ListType.CURRENT);
    }

    /** Every current or active campaign; each has an app. */
    public List<Campaign> getMatchingCampaigns() {
        List<Campaign> matching = getCampaignsByType(ListType.CURRENT);
        matching.addAll(getCampaignsByType(ListType.ACTIVE));
        return matching;
    }

    /** The active offers (claimed, data and time left) by campaign id. */
    public Map<Integer, Campaign> getCampaignsById() {
        Map<Integer, Campaign> byId = new LinkedHashMap<Integer, Campaign>();
        for (Campaign campaign : getActiveOffers()) {
            byId.put(campaign.getCampaignId(), campaign);
        }
        return byId;
    }

    /** Package names of the apps whose data is sponsored now. */
    public Collection<String> getActiveOfferPackages() {
        Set<String> packages = new LinkedHashSet<String>();
        for (Campaign campaign : getActiveOffers()) {
            packages.add(campaign.getContent().getPackageName());
        }
        return packages;
    }

    /**
     * The name of the app whose active offer covers this package (shown in the "sponsored" toast),
     * or null when no active offer does.
     */
    public String findCampaignIdByApp(String packageName) {
        for (Campaign campaign : getActiveOffers()) {
            if (campaign.getContent().getPackageName().equalsIgnoreCase(packageName)) {
                return campaign.getContent().getName();
            }
        }
        return null;
    }

    /** Content ids of the apps of the rewards the user took (claimed, pending or completed). */
    public List<Integer> getRewardCampaignIds() {
        List<Integer> contentIds = new ArrayList<Integer>();
        for (Campaign campaign : snapshotCampaigns()) {
            if (campaign.isRewardCampaign() && !campaign.isFromClaim()
                    && (campaign.isPending() || campaign.isClaimed() || campaign.isTopup())
                    && !contentIds.contains(campaign.getContentId())) {
                contentIds.add(campaign.getContentId());
            }
        }
        return contentIds;
    }

    /** Other catalog apps with the same package as content (same app under another content id). */
    public List<Content> getSimilarApps(Content content) {
        List<Content> similar = new ArrayList<Content>();
        Set<Integer> seen = new LinkedHashSet<Integer>();
        seen.add(content.getContentId());
        for (Campaign campaign : snapshotCampaigns()) {
            Content other = campaign.getContent();
            if (other != null && !TextUtils.isEmpty(other.getPackageName())
                    && other.getPackageName().equalsIgnoreCase(content.getPackageName())
                    && seen.add(other.getContentId())) {
                similar.add(other);
            }
        }
        return similar;
    }

    /** An offer that has not started yet (server time). */
    public boolean isUpcoming(Campaign campaign) {
        return !campaign.isRewardCampaign() && campaign.getStartTimeMillis() > getServerTime();
    }

    /** An offer in use: claimed, started, and with data and time left. Its app can be opened. */
    public boolean accepts(Campaign campaign) {
        return !campaign.isRewardCampaign() && campaign.isClaimed() && !campaign.isExhausted()
                && !isUpcoming(campaign);
    }

    /**
     * Whether the campaign was taken up already (claimed, pending or used up), so it is shown with
     * the active-offer layout rather than as an offer to take.
     */
    public boolean onExhausted(Campaign campaign) {
        return campaign.isClaimed() || campaign.isPending() || campaign.isExhausted();
    }

    public boolean hasActiveOffers() {
        return !getActiveOffers().isEmpty();
    }

    /** Sponsorship can apply: the country is supported and an offer is active. */
    public boolean isEligible() {
        return settings.getBoolean(ConfigKey.IS_COUNTRY_SUPPORTED, true) && hasActiveOffers();
    }

    /**
     * True while the country is not supported: then CountryEligibilityManager keeps checking country
     * support and no sponsorship is offered.
     */
    public boolean shouldUseEligibilityLogic() {
        return !settings.getBoolean(ConfigKey.IS_COUNTRY_SUPPORTED, true);
    }

    /** The active offers as the VPN needs them. */
    public CatalogSnapshot buildSnapshot() {
        CatalogSnapshot snapshot = new CatalogSnapshot();
        for (Campaign campaign : getActiveOffers()) {
            Content content = campaign.getContent();
            int contentId = content.getContentId();
            long endTime = campaign.getEndTimeMillis() > 0 ? campaign.getEndTimeMillis() : -1L;
            snapshot.usageByPackage.put(content.getPackageName(), new UsageSession(contentId,
                    campaign.getCampaignId(), campaign.getStartTimeMillis(), endTime, campaign.getUsage()));
            snapshot.campaignIdByAppId.put(contentId, campaign.getCampaignId());
            snapshot.packageByAppId.put(contentId, content.getPackageName());
            snapshot.appByAppId.put(contentId, content);
        }
        return snapshot;
    }

    // ---------------------------------------------------------------- listeners

    public void addListener(CampaignListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CampaignListener listener) {
        listeners.remove(listener);
    }

    public void addProgressListener(CampaignProgressListener listener) {
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    // ---------------------------------------------------------------- lists

    private String getCatalogUrl() {
        return ApiEndpoints.getScheme(true) + ApiEndpoints.buildUrl(settings) + "getContentCatalogue";
    }

    /** The stored server time, or the device time before the first catalog. */
    private long getServerTime() {
        long serverTime = settings.getLong(ConfigKey.CURRENT_SERVER_TIME, true);
        return serverTime > 0 ? serverTime : System.currentTimeMillis();
    }

    private List<Campaign> snapshotCampaigns() {
        List<Campaign> campaigns = campaignStore.getCampaigns();
        synchronized (campaigns) {
            return new ArrayList<Campaign>(campaigns);
        }
    }

    /** A reward the user claimed that is neither completed nor expired. */
    private boolean isTaken(Campaign reward) {
        return (reward.isPending() || reward.isClaimed()) && !reward.isTopup() && !reward.isExhausted();
    }

    private List<Campaign> getActiveOffers() {
        List<Campaign> active = new ArrayList<Campaign>();
        for (Campaign campaign : getCampaignsByType(ListType.ACTIVE)) {
            if (accepts(campaign) && !TextUtils.isEmpty(campaign.getContent().getPackageName())) {
                active.add(campaign);
            }
        }
        return active;
    }

    /** Builds the lists and hands them out; the campaign listeners learn whether any exist. */
    private void applyLists(ListType type) {
        List<Campaign> campaigns = snapshotCampaigns();
        Map<ListType, List<Campaign>> built = buildLists(campaigns, getServerTime());
        if (type != null) {
            Map<ListType, List<Campaign>> merged = new EnumMap<ListType, List<Campaign>>(ListType.class);
            merged.putAll(campaignLists);
            merged.put(type, built.get(type));
            built = merged;
        }
        campaignLists = built;
        boolean dataExist = !campaigns.isEmpty();
        for (CampaignListener listener : listeners) {
            listener.onDataLoaded(dataExist);
        }
    }

    /**
     * Sorts the campaigns with an app into the lists. CURRENT: offers running now and rewards not
     * taken (rewards only while enabled, at most MAX_REWARD_COUNT of them unless SHOW_ALL_REWARDS).
     * ACTIVE: claimed offers and taken rewards. UPCOMMING: offers not started. FEATURED and MYFAV:
     * the featured / favourite ones of those. LOCATION: running offers bound to a place. PAST and
     * EXPIRED: used-up offers and expired rewards. HISTORY: a "pending" heading with the taken
     * rewards, a divider, a "recent history" heading with completed and expired rewards and
     * claimed or used-up offers (headings are campaigns marked redeemable, the divider one marked
     * limited). With an unsupported country only HISTORY is filled. Offers not taken that are bound
     * to other operators (when SHOULD_CONSIDER_OPERATOR_ID) or to a place the device is not in
     * (when the location restriction is on) are left out.
     */
    private Map<ListType, List<Campaign>> buildLists(List<Campaign> campaigns, long now) {
        boolean countrySupported = settings.getBoolean(ConfigKey.IS_COUNTRY_SUPPORTED, true);
        boolean rewardsEnabled = settings.getBoolean(ConfigKey.IS_REWARD_ENABLED, true);
        int maxRewards = settings.getInt(ConfigKey.MAX_REWARD_COUNT, true);
        boolean showAllRewards = settings.getBoolean(ConfigKey.SHOW_ALL_REWARDS, true);

        List<Campaign> currentOffers = new ArrayList<Campaign>();
        List<Campaign> currentRewards = new ArrayList<Campaign>();
        List<Campaign> active = new ArrayList<Campaign>();
        List<Campaign> upcoming = new ArrayList<Campaign>();
        List<Campaign> featured = new ArrayList<Campaign>();
        List<Campaign> favorites = new ArrayList<Campaign>();
        List<Campaign> location = new ArrayList<Campaign>();
        List<Campaign> past = new ArrayList<Campaign>();
        List<Campaign> expired = new ArrayList<Campaign>();
        List<Campaign> pendingHistory = new ArrayList<Campaign>();
        List<Campaign> recentHistory = new ArrayList<Campaign>();

        for (Campaign campaign : campaigns) {
            if (campaign.isFromClaim() || campaign.getContent() == null) {
                continue;
            }
            ListType bucket = null;
            if (campaign.isRewardCampaign()) {
                if (campaign.isExhausted()) {
                    expired.add(campaign);
                    recentHistory.add(campaign);
                } else if (campaign.isTopup()) {
                    recentHistory.add(campaign);
                } else if (isTaken(campaign)) {
                    pendingHistory.add(campaign);
                    bucket = ListType.ACTIVE;
                } else if (rewardsEnabled) {
                    bucket = ListType.CURRENT;
                }
            } else {
                if (campaign.isExhausted()) {
                    past.add(campaign);
                    recentHistory.add(campaign);
                } else if (campaign.isClaimed() || campaign.isAutoClaimed()) {
                    recentHistory.add(campaign);
                    if (campaign.isClaimed()) {
                        bucket = ListType.ACTIVE;
                    }
                } else if ((campaign.getEndTimeMillis() > 0 && now > campaign.getEndTimeMillis())
                        || !isOperatorAllowed(campaign) || !isLocationAllowed(campaign)) {
                    bucket = null;
                } else if (campaign.getStartTimeMillis() > now) {
                    bucket = ListType.UPCOMMING;
                } else {
                    bucket = ListType.CURRENT;
                }
            }
            if (bucket == null || !countrySupported) {
                continue;
            }
            switch (bucket) {
                case ACTIVE:
                    active.add(campaign);
                    break;
                case UPCOMMING:
                    upcoming.add(campaign);
                    break;
                default:
                    if (campaign.isRewardCampaign()) {
                        currentRewards.add(campaign);
                    } else {
                        currentOffers.add(campaign);
                        if (campaign.getLocation() != null) {
                            location.add(campaign);
                        }
                    }
                    break;
            }
            if (campaign.isFeatured() && bucket != ListType.UPCOMMING) {
                featured.add(campaign);
            }
            if (campaign.getContent().isOperatorAvailable()) {
                favorites.add(campaign);
            }
        }

        if (maxRewards > 0 && !showAllRewards && currentRewards.size() > maxRewards) {
            List<Campaign> dropped = new ArrayList<Campaign>(currentRewards.subList(maxRewards, currentRewards.size()));
            currentRewards = new ArrayList<Campaign>(currentRewards.subList(0, maxRewards));
            featured.removeAll(dropped);
            favorites.removeAll(dropped);
        }
        Collections.sort(currentOffers);
        List<Campaign> current = new ArrayList<Campaign>(currentOffers);
        current.addAll(currentRewards);
        Collections.sort(active);
        Collections.sort(upcoming, new Comparator<Campaign>() {
            @Override
            public int compare(Campaign first, Campaign second) {
                return Long.compare(first.getStartTimeMillis(), second.getStartTimeMillis());
            }
        });
        Comparator<Campaign> newestFirst = new Comparator<Campaign>() {
            @Override
            public int compare(Campaign first, Campaign second) {
                return Long.compare(historyTime(second), historyTime(first));
            }
        };
        Collections.sort(pendingHistory, newestFirst);
        Collections.sort(recentHistory, newestFirst);

        List<Campaign> history = new ArrayList<Campaign>();
        if (!pendingHistory.isEmpty()) {
            history.add(heading(true));
            history.addAll(pendingHistory);
        }
        if (!recentHistory.isEmpty()) {
            if (!history.isEmpty()) {
                Campaign divider = new Campaign();
                divider.setLimited(true);
                history.add(divider);
            }
            history.add(heading(false));
            history.addAll(recentHistory);
        }

        Map<ListType, List<Campaign>> lists = new EnumMap<ListType, List<Campaign>>(ListType.class);
        lists.put(ListType.CURRENT, current);
        lists.put(ListType.ACTIVE, active);
        lists.put(ListType.MYFAV, favorites);
        lists.put(ListType.UPCOMMING, upcoming);
        lists.put(ListType.LOCATION, location);
        lists.put(ListType.PAST, past);
        lists.put(ListType.FEATURED, featured);
        lists.put(ListType.HISTORY, history);
        lists.put(ListType.EXPIRED, expired);
        return lists;
    }

    private static Campaign heading(boolean pending) {
        Campaign heading = new Campaign();
        heading.setRedeemable(true);
        heading.setPending(pending);
        return heading;
    }

    /** The latest moment known of a history entry: reward, claim or end. */
    private static long historyTime(Campaign campaign) {
        return Math.max(campaign.getRewardedTime(), Math.max(campaign.getClaimedTime(), campaign.getEndTimeMillis()));
    }

    private boolean isOperatorAllowed(Campaign campaign) {
        if (!settings.getBoolean(ConfigKey.SHOULD_CONSIDER_OPERATOR_ID, true)) {
            return true;
        }
        return campaign.getOperatorIds().contains(settings.getInt(ConfigKey.OPERATOR_ID_TO_CONTROL_CATALOG, true));
    }

    /** With the location restriction on, an offer bound to a place needs a last fix inside it. */
    private boolean isLocationAllowed(Campaign campaign) {
        GeoFence fence = campaign.getLocation();
        if (fence == null || !settings.getBoolean(ConfigKey.ENABLE_LOCATION_SETTINGS, true)) {
            return true;
        }
        Location last = campaignStore.refresher == null ? null : campaignStore.refresher.getLastLocation();
        if (last == null) {
            return false;
        }
        float[] distance = new float[1];
        for (GeoPoint point : fence.getPoints()) {
            Location.distanceBetween(last.getLatitude(), last.getLongitude(), point.getLatitude(),
                    point.getLongitude(), distance);
            if (distance[0] <= fence.getRadius()) {
                return true;
            }
        }
        return false;
    }
}
