/*
 * Turns the catalog JSON from the server into an in-memory model of contents, categories, data
 * campaigns, rewards and topups, and pushes side effects outward along the way. parseCatalog
 * builds a fresh CatalogWebDataModel and stores server time, currency, balance, topup limits and
 * data rate in AppSettings. It hands eligibility and client config to their managers, then parses
 * contents, categories, sponsors and claims before building Campaign objects, each of which copies
 * state from the claims that share its campaign id. The static Context and data rate are set at
 * the start of parseCatalog and read later by Campaign constructors, so a Campaign built from JSON
 * sees whatever the latest parse left there. Reward campaigns with a pending claim are then saved
 * to or cleared from RewardCompletionTracker, and debug usage rows can be appended to a CSV file
 * on external storage.
 */
package com.meltario.freeway.android.catalog;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.ClientConfig;
import com.meltario.freeway.android.DenominationManager;
import com.meltario.freeway.android.CountryEligibilityManager;
import com.meltario.freeway.android.FavoriteManager;
import com.meltario.freeway.android.OfferListMode;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.util.ByteScale;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.ReferralModels;
import com.meltario.freeway.android.util.TimeConverter;
import com.meltario.freeway.android.R;
import com.meltario.vpn.usage.data.UsageEvent;
import com.meltario.vpn.state.RequestCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance acts both as a parser and as a parse result: parseCatalog is called on one
 * instance and returns another, whose lists hold the parsed data.
 */
public class CatalogWebDataModel {

    /**
     * Result of the latest parseCatalog call on this instance; it is a new object on every call,
     * and it is the object recordConversions walks.
     */
    private CatalogWebDataModel model;

    /**
     * Currency symbol from the catalog, also stored in settings and passed into each reward
     * Campaign.
     */
    private String currencySymbol;

    /**
     * Returned by getCategories when there are no categories, so callers get a shared zero-length
     * array instead of null.
     */
    public static final ContentCategory[] EMPTY_CATEGORIES = new ContentCategory[0];

    /**
     * Zero-length type token for List.toArray; it can never hold the elements of a non-empty list,
     * so toArray allocates a fresh array of the right size on each call.
     */
    private static final ContentCategory[] EMPTY_CATEGORY_ARRAY = new ContentCategory[0];

    /**
     * Filled in three passes: data campaigns first, then rewards, then topup entries built from
     * claims.
     */
    private List<Campaign> campaigns;

    private List<RequestedContent> requestedContents;

    /**
     * Ids from favoriteContents; each Content constructor receives this list and marks the content
     * operator-available when its own id is in it.
     */
    private List<Integer> favoriteContentIds;

    /**
     * Filled from pendingRewards and returned by getPendingIds(true).
     */
    private List<Integer> pendingRewardIds;

    /**
     * Filled from pendingTopups and returned by getPendingIds(false).
     */
    private List<Integer> pendingTopupIds;

    /**
     * Every parsed content; emptied again at the end of parseCatalog when no campaign or reward
     * found its content.
     */
    private List<Content> contents;

    /**
     * Server categories, with a synthetic All category inserted at index 0 when at least one was
     * sent.
     */
    private List<ContentCategory> categories;

    /**
     * Static, set by parseCatalog and read by Campaign constructors for string resources, so
     * parseCatalog must have run before any Campaign is built from JSON.
     */
    private static Context context;

    private AppSettings preferences;

    private CountryEligibilityManager catalogUpdater;

    private ClientConfig clientConfigStore;

    private DenominationManager balanceNotifier;

    private RewardCompletionTracker conversionTracker;

    /**
     * Operator that campaigns are matched against for the IS_CAMPIGN_AVAILABLE_FOR_OPERATOR
     * setting; loaded from settings in the constructor.
     */
    private int operatorId;

    /**
     * Server time as parsed by TimeConverter; campaigns compare it against their end time to
     * detect time exhaustion.
     */
    private long serverTime;

    /**
     * Static so the reward branch of the Campaign constructor can read it; parseCatalog sets it
     * before the rewards array is parsed, and the value carries over until the next parse replaces
     * it.
     */
    private static String dataRate;

    /**
     * Starts with empty lists and looks up its collaborators through ServiceLocator, so those
     * services must be registered before any instance is made, including the one parseCatalog
     * creates for its result.
     */
    public CatalogWebDataModel() {
        this.campaigns = new ArrayList<>();
        this.requestedContents = new ArrayList<>();
        this.favoriteContentIds = new ArrayList<>();
        this.pendingRewardIds = new ArrayList<>();
        this.pendingTopupIds = new ArrayList<>();
        this.contents = new ArrayList<>();
        this.categories = new ArrayList<>();
        this.preferences = ServiceLocator.get(AppSettings.class);
        this.catalogUpdater = ServiceLocator.get(CountryEligibilityManager.class);
        this.clientConfigStore = ServiceLocator.get(ClientConfig.class);
        this.balanceNotifier = ServiceLocator.get(DenominationManager.class);
        this.conversionTracker = (RewardCompletionTracker) ServiceLocator
                .get(RewardCompletionTracker.class);
        this.operatorId = -1;
        this.serverTime = 0L;
        // Replaces the -1 default with the operator id stored in settings.
        this.operatorId = this.preferences.getInt(AppSettings.ConfigKey.OPERATOR_ID_TO_CONTROL_CATALOG, true);
    }

    /**
     * Only when the debug-stats setting is on, appends an EXPIRED row to the usage CSV and writes
     * it to the logger; totalUsage fills the server-total column and the value from
     * RequestCallback.getServerData fills the client-total column.
     */
    public void logExpiredUsage(int campaignId, int contentId, long totalUsage, String endTimeStr) {
        if (preferences.getBoolean(AppSettings.ConfigKey.IS_NEEDED_TO_WRITE_DEBUG_STATS_FILE, true)) {
            String info = buildUsageRow("EXPIRED", campaignId, contentId, "", "", "", totalUsage,
                    RequestCallback.getServerData(SponsoredDataApplication.getAppContext()
                            , campaignId), endTimeStr, "");
            appendUsageLog(info);
            Logger.log("", info);
        }
    }


    /**
     * Builds and returns a new model from the catalog JSON; this instance keeps a reference in
     * model. Section order matters: contents come before categories, campaigns and rewards, which
     * look contents up by id, and the data rate is stored before rewards convert their amounts
     * with it. Throws JSONException when serverTime is missing or when a present array holds an
     * entry of the wrong type.
     */
    public CatalogWebDataModel parseCatalog(JSONObject jsonObject, Context context) throws JSONException {
        // Campaign constructors read this static context for resources, so it is set before any
        // Campaign is built.
        CatalogWebDataModel.context = context;
        this.model = new CatalogWebDataModel();
        this.model.campaigns.clear();
        List<Claim> claims = new ArrayList();
        List<Sponsor> sponsors = new ArrayList();
        // serverTime is required: getString throws JSONException when it is absent, which aborts
        // the whole parse before anything else is stored.
        this.model.serverTime = TimeConverter.parseTimeMillis(jsonObject.getString("serverTime"), "", true);
        this.preferences.set(AppSettings.ConfigKey.CURRENT_SERVER_TIME, this.model.serverTime, true);
        this.model.currencySymbol = jsonObject.optString("currencySymbol");
        this.preferences.set(AppSettings.ConfigKey.CURRENCY, this.model.currencySymbol, true);
        int updateFrequency = jsonObject.optInt("updateFrequency");
        int maxRewardCount = jsonObject.optInt("maxRewardCount", -1);
        String balance = jsonObject.optString("balance");
        String minTopup = jsonObject.optString("minTopup");
        String maxTopup = jsonObject.optString("maxTopup");
        // The whole catalog object goes to the eligibility manager before any section of it is
        // parsed here.
        this.catalogUpdater.handleEligibility(jsonObject, false);
        this.catalogUpdater.handleCountrySupport(jsonObject);
        this.catalogUpdater.handleRewardEnabled(jsonObject);
        this.clientConfigStore.update(jsonObject.optJSONObject("clientConfig"));
        // Denominations are flagged for display when the balance, the minimum topup or the maximum
        // topup differs from the stored value. This check must run before the new values are
        // written below; if any of the six strings fails to parse, the exception is printed and no
        // flag is set. Example: stored balance 10 and new balance 10.0 compare equal as doubles,
        // so no change is seen.
        try {
            double savedBalance = Double.parseDouble(preferences.getString(AppSettings.ConfigKey.BALANCE, true));
            if (!(Double.compare(Double.parseDouble(balance), savedBalance) == 0 &&
                    Double.compare(Double.parseDouble(minTopup), Double.parseDouble(preferences.getString(AppSettings.ConfigKey.MIN_TOPUP, true))) == 0 &&
                    Double.compare(Double.parseDouble(maxTopup), Double.parseDouble(preferences.getString(AppSettings.ConfigKey.MAX_TOPUP, true))) == 0)) {
                this.balanceNotifier.canShowDenominations(true);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The new values are stored only after the comparison above has used the old ones.
        this.preferences.set(AppSettings.ConfigKey.MAX_REWARD_COUNT, maxRewardCount, true);
        this.preferences.set(AppSettings.ConfigKey.BALANCE, balance, true);

        // Must be set before the rewards array is parsed, since the reward Campaign constructor
        // converts its reward amount with this static rate.
        dataRate = jsonObject.optString("dataRate");
        this.preferences.set(AppSettings.ConfigKey.DATA_RATE, dataRate, true);

        this.preferences.set(AppSettings.ConfigKey.MIN_TOPUP, minTopup, true);
        this.preferences.set(AppSettings.ConfigKey.MAX_TOPUP, maxTopup, true);
        // favoriteContents is read first because every Content constructor below checks its id
        // against this list.
        if (jsonObject.has("favoriteContents") && !jsonObject.isNull("favoriteContents")) {
            JSONArray array = jsonObject.optJSONArray("favoriteContents");
            for (int k = 0; k < array.length(); k++) {
                this.model.favoriteContentIds.add(array.getInt(k));
            }
        }
        // Collects the package names of contents that the Content constructor marked from the
        // favourite id list.
        List<String> favoritePackages = new ArrayList();
        if (jsonObject.has("contents") && !jsonObject.isNull("contents")) {
            JSONArray array = jsonObject.optJSONArray("contents");
            for (int k = 0; k < array.length(); k++) {
                Content content = new Content(array.getJSONObject(k), this.model.favoriteContentIds);
                this.model.contents.add(content);
                if (content.isOperatorAvailable())
                    favoritePackages.add(content.getPackageName());
            }
        }
        // Any other content that shares a package name with a marked content but is not marked
        // itself is passed to FavoriteManager. Example: contents 1 and 2 both have package p and
        // only id 1 is listed, so content 2 goes to the update.
        if (favoritePackages.size() > 0) {
            List<Content> changedContents = new ArrayList();
            int k = this.model.contents.size();
            for (int m = 0; m < k; m++) {
                if (favoritePackages.contains(this.model.contents.get(m).getPackageName()) && !this.model.contents.get(m).isOperatorAvailable())
                    changedContents.add(this.model.contents.get(m));
            }
            favoritePackages.clear();
            if (changedContents.size() > 0)
                FavoriteManager.getInstance().update(changedContents, true);
        }
        // Requested contents are handed to every category built below, which keep a reference to
        // this same list.
        if (jsonObject.has("requestedContents") && !jsonObject.isNull("requestedContents")) {
            JSONArray array = jsonObject.getJSONArray("requestedContents");
            for (int k = 0; k < array.length(); k++)
                this.model.requestedContents.add(new RequestedContent(array.getJSONObject(k)));
        }
        // Sponsors are parsed before campaigns so that applySponsor can find them.
        if (jsonObject.has("sponsors") && !jsonObject.isNull("sponsors")) {
            JSONArray array = jsonObject.getJSONArray("sponsors");
            for (int k = 0; k < array.length(); k++)
                sponsors.add(new Sponsor(array.getJSONObject(k)));
        }
        if (jsonObject.has("categories") && !jsonObject.isNull("categories")) {
            JSONArray array = jsonObject.getJSONArray("categories");
            for (int k = 0; k < array.length(); k++)
                this.model.categories.add(new ContentCategory(array.getJSONObject(k), false, this.model.contents, this.model.requestedContents));
            // The All category, holding every parsed content, goes to index 0, but only when the
            // server sent at least one category.
            if (this.model.categories.size() > 0)
                this.model.categories.add(0, new ContentCategory(this.model.contents, this.model.serverTime, this.model.requestedContents));
        }
        // Stays true while no campaign or reward with a known content has been added
        boolean noValidOffers = true;
        // Claims for data campaigns: claimedCampaigns entries carry a claim id and usage, while
        // featuredCampaigns only lists ids to mark as featured.
        if (jsonObject.has("claimedCampaigns") && !jsonObject.isNull("claimedCampaigns")) {
            JSONArray array = jsonObject.getJSONArray("claimedCampaigns");
            for (int k = 0; k < array.length(); k++)
                claims.add(new Claim(array.getJSONObject(k), "claimedCampaigns", false, false));
        }
        if (jsonObject.has("featuredCampaigns") && !jsonObject.isNull("featuredCampaigns")) {
            JSONArray array = jsonObject.getJSONArray("featuredCampaigns");
            for (int k = 0; k < array.length(); k++)
                claims.add(new Claim(array.getInt(k), false));
        }
        // Counters for the two availability flags saved below.
        int operaOnly = 0;
        int allCampaigns = 0;

        if (jsonObject.has("campaigns") && !jsonObject.isNull("campaigns")) {
            noValidOffers = true;
            JSONArray array = jsonObject.getJSONArray("campaigns");
            for (int k = 0; k < array.length(); k++) {
                // Each campaign looks up its content by contentId and copies state from every
                // claim with its id; an entry whose content is not among the parsed contents is
                // dropped.
                Campaign campaign = new Campaign(array.getJSONObject(k), this.model.contents, claims, false, false, null, this.model.serverTime);
                if (campaign != null && campaign.getContent() != null) {
                    // Sponsor details are copied only for campaigns that carried a sponsorId.
                    if (campaign.hasSponsor()) {
                        campaign.applySponsor(sponsors);
                    }
                    noValidOffers = false;
                    this.model.campaigns.add(campaign);
                }
            }
        }
        // Only data campaigns are in the list at this point, since rewards are added later.
        // Example: three campaigns, one exhausted, one whose operators include operatorId, one
        // without it: allCampaigns ends at 2 and operaOnly at 1.
        if (this.model.campaigns.size() > 0) {
            for (Campaign c : model.campaigns) {
                if (!c.isExhausted()) {
                    allCampaigns++;
                    if (isOperatorIncluded(c.getOperatorIds())) {
                        operaOnly++;
                    }
                }
            }

        }
        preferences.set(AppSettings.ConfigKey.IS_CAMPIGN_AVAILABLE_AFTER_NOT_CONSIDER_OPERATOR, allCampaigns > 0, true);
        preferences.set(AppSettings.ConfigKey.IS_CAMPIGN_AVAILABLE_FOR_OPERATOR, operaOnly > 0, true);
        // The claims list is reused, and clearing it here means reward campaigns only see reward
        // claims.
        claims.clear();
        if (jsonObject.has("completedRewards") && !jsonObject.isNull("completedRewards")) {
            JSONArray array = jsonObject.getJSONArray("completedRewards");
            for (int k = 0; k < array.length(); k++) {
                Claim claim = new Claim(array.getJSONObject(k), "completedRewards", true, false);
                claims.add(claim);
            }
        }
        if (jsonObject.has("pendingRewards") && !jsonObject.isNull("pendingRewards")) {
            JSONArray array = jsonObject.getJSONArray("pendingRewards");
            for (int k = 0; k < array.length(); k++) {
                // Pending reward ids are kept as well as turned into claims.
                this.model.pendingRewardIds.add(array.getJSONObject(k).optInt(""));
                claims.add(new Claim(array.getJSONObject(k), "pendingRewards", true, false));
            }
        }
        if (jsonObject.has("featuredRewards") && !jsonObject.isNull("featuredRewards")) {
            JSONArray array = jsonObject.getJSONArray("featuredRewards");
            for (int k = 0; k < array.length(); k++)
                claims.add(new Claim(array.getInt(k), true));
        }
        // Rewards are built with the reward flag set, so the Campaign constructor takes its reward
        // branch; as with campaigns, entries without a matching content are dropped.
        if (jsonObject.has("rewards") && !jsonObject.isNull("rewards")) {
            JSONArray array = jsonObject.getJSONArray("rewards");
            for (int k = 0; k < array.length(); k++) {
                Campaign campaign = new Campaign(array.getJSONObject(k), this.model.contents, claims, true, false, this.model.currencySymbol, this.model.serverTime);
                if (campaign != null && campaign.getContent() != null) {
                    noValidOffers = false;
                    this.model.campaigns.add(campaign);
                }
            }
        }
        // Cleared again so only topup claims remain for the loop below.
        claims.clear();
        // When neither campaigns nor rewards produced an entry with content, categories and
        // contents are emptied; the topup entries below are still added.
        if (noValidOffers) {
            this.model.categories.clear();
            this.model.contents.clear();
        }
        if (jsonObject.has("pendingTopups") && !jsonObject.isNull("pendingTopups")) {
            JSONArray array = jsonObject.getJSONArray("pendingTopups");
            for (int k = 0; k < array.length(); k++) {
                this.model.pendingTopupIds.add(array.getJSONObject(k).optInt(""));
                claims.add(new Claim(array.getJSONObject(k), "pendingTopups", false, true));
            }
        }
        if (jsonObject.has("completedTopups") && !jsonObject.isNull("completedTopups")) {
            JSONArray array = jsonObject.getJSONArray("completedTopups");
            for (int k = 0; k < array.length(); k++)
                claims.add(new Claim(array.getJSONObject(k), "completedTopups", false, true));
        }
        // Each remaining claim, pending or completed topup, becomes a Campaign built from the
        // claim alone, with no content.
        int m = claims.size();
        for (int k = 0; k < m; k++) {
            Campaign campaign = new Campaign(claims.get(k));
            this.model.campaigns.add(campaign);
        }
        // The refresh is rescheduled only when enabled and the frequency differs from the stored
        // one; a missing updateFrequency reads as 0 and counts as a change if the stored value is
        // not 0.
        if (AppUtils.isEnabled() && updateFrequency != this.preferences.getInt(AppSettings.ConfigKey.CONTENT_UPDATE_FREQUENCY, true)) {
            this.preferences.set(AppSettings.ConfigKey.CONTENT_UPDATE_FREQUENCY, updateFrequency, true);
            ServiceLocator.get(CatalogManager.class).scheduleRefresh(updateFrequency);
        }
        // Runs last so that it sees the complete campaign list of the new model.
        recordConversions();
        return this.model;
    }

    /**
     * For each reward campaign with a pending claim, clears the tracker's entry for its package
     * when the campaign is exhausted, and otherwise saves a RewardInfo for it. getContent is
     * non-null here because rewards are only added to the list when their content was found. The
     * threshold is copied only for the time and data models, in the units the constructor gave it,
     * so CPA_TIME arrives already multiplied by 1000.
     */
    private void recordConversions() {
        int j = this.model.campaigns.size();
        for (int i = 0; i < j; i++) {
            Campaign campaign = this.model.campaigns.get(i);
            if ((campaign.isRewardCampaign()) && campaign.pendingFlag)
                if (campaign.exhausted) {
                    this.conversionTracker.clearRewardIfMatches(campaign.getContent().getPackageName(),
                            campaign.getCampaignId());
                } else {
                    RewardCompletionTracker.RewardInfo reward = new RewardCompletionTracker.RewardInfo();
                    reward.contentId = campaign.getContentId();
                    reward.conversionUrl = campaign.getConversionUrl();
                    reward.packageName = campaign.getContent().getPackageName();
                    reward.rewardId = campaign.getCampaignId();
                    reward.rewardType = campaign.getConversionModel();
                    if (reward.rewardType == RewardCompletionTracker.RewardType.CPA_TIME)
                        reward.totalTimeToElapse = campaign.getThreshold();
                    else if (reward.rewardType == RewardCompletionTracker.RewardType.CPA_DATA)
                        reward.totalDataToConsume = campaign.getThreshold();
                    this.conversionTracker.saveReward(reward);
                }
        }
    }

    /**
     * Autoboxing makes contains compare Integer values, so this is true when the campaign's
     * operator list holds the stored operator id.
     */
    private boolean isOperatorIncluded(List<Integer> operatorList) {
        return operatorList.contains(operatorId);
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<Integer> getPendingIds(boolean rewards) {
        return rewards ? this.pendingRewardIds : this.pendingTopupIds;
    }

    /**
     * Returns a new array on each call when the list is non-empty.
     */
    public ContentCategory[] getCategories() {
        return (this.categories == null || this.categories.isEmpty()) ? EMPTY_CATEGORIES
                : this.categories.toArray(EMPTY_CATEGORY_ARRAY);
    }

    /**
     * Returns the live internal list, so changes by callers show up in this model.
     */
    public List<CatalogWebDataModel.Campaign> getCampaigns() {
        return this.campaigns;
    }

    /**
     * One offer entry: a data campaign, a reward, or a topup record built from a claim. Which
     * fields are filled depends on the constructor used and, for the JSON one, on its reward flag.
     * Its natural order is by end time, soonest first, with entries that have no end time last.
     */
    public static class Campaign implements Serializable, Comparable, Cloneable {
        /**
         * Operator ids from the operators array; stays empty for rewards and claim-built entries.
         */
        private List<Integer> operatorIds = new ArrayList<>();

        private int status = 0;

        /**
         * Set when a featured claim matches the campaign id; such a claim copies no other state.
         */
        private boolean featuredFlag = false;

        private boolean flagged;

        /**
         * Comes from a pending claim; recordConversions reads it directly.
         */
        private boolean pendingFlag = false;

        /**
         * Taken from the matching claim's completed flag in both claim-based paths.
         */
        private boolean isTopupFlag = false;

        /**
         * True while a claimed data campaign is still usable; the constructor clears it when it
         * finds the campaign exhausted by data or by time.
         */
        private boolean claimedFlag = false;

        private boolean rewardedFlag = false;

        /**
         * Copied from the claim's claimed-campaign flag; unlike claimedFlag it is not cleared on
         * exhaustion.
         */
        private boolean autoClaimed = false;

        private boolean deferred = false;

        private String unitLabel;

        private String usageLabel;

        private String usageLabelFormatted;

        private boolean redeemable;

        private boolean limited;

        private GeoFence location;

        private boolean hasSponsor;

        /**
         * Usage on record locally for this campaign, capped at usage once the campaign is
         * exhausted by data.
         */
        private long currentUsage;

        private int sponsorId;

        private boolean exhausted;

        private UsageEvent.ExhaustionType exhaustionType;

        private ReferralModels.BrandDisplayMode displayMode;

        private String campaignName;

        private String sponsorName;

        private String sponsorLogo;

        private int campaignId;

        private int claimId;

        private int contentId;

        private String startTime;

        /**
         * Null when the server sent no end time or the literal string null.
         */
        private String endTime;

        private long startTimeMillis;

        /**
         * -1 means no end time for a data campaign; for a pending reward with a non-CPA model it
         * becomes claim time plus rewardExpiryTime.
         */
        private long endTimeMillis;

        /**
         * -1 means unlimited usage.
         */
        private long usage;

        private Content content;

        /**
         * True only for entries made by the Claim constructor.
         */
        private boolean fromClaim;

        private int amount;

        private String claimedOn;

        private String rewardedOn;

        private long rewardedTime;

        private long claimedTime;

        private String redeemedOn;

        private long redeemedTime;

        private OfferListMode.ClaimResult rewardType;

        private boolean isRewardCampaign;

        private double reward;

        /**
         * Result of Utils.toByteCountForUnit on reward and the data rate; it is the number
         * formatted into both reward labels.
         */
        private long rewardAmount;

        private String rewardDisplay;

        private String rewardLabel;

        private String action;

        /**
         * Stays null when conversionModel is missing or is not one of CPA, CPA_DATA and CPA_TIME.
         */
        private RewardCompletionTracker.RewardType conversionModel;

        private String conversionUrl;

        /**
         * Read as sent for CPA_DATA; multiplied by 1000 for CPA_TIME.
         */
        private long threshold;

        /**
         * Milliseconds: the server value times 1000, or 30 days (2,592,000,000) when the field is
         * missing or null.
         */
        private long rewardExpiryTime;

        /**
         * Usage from the last matching claimed-campaign claim, kept even when the campaign is
         * exhausted.
         */
        private long lastReceivedUsage;

        private boolean processed;

        private String thresholdLabel;

        private long claimTime;

        /**
         * Widens campaignId to long.
         */
        public long getId() {
            return this.campaignId;
        }


        public void setClaimTime(long claimTime) {
            this.claimTime = claimTime;
        }

        public String getThresholdLabel() {
            return this.thresholdLabel;
        }

        public void setThresholdLabel(String thresholdLabel) {
            this.thresholdLabel = thresholdLabel;
        }

        public String getConversionUrl() {
            return this.conversionUrl;
        }

        public long getThreshold() {
            return this.threshold;
        }

        public void setThreshold(long threshold) {
            this.threshold = threshold;
        }

        public RewardCompletionTracker.RewardType getConversionModel() {
            return this.conversionModel;
        }

        public String getRedeemedOn() {
            return this.redeemedOn;
        }

        public void setRedeemedOn(String redeemedOn) {
            this.redeemedOn = redeemedOn;
        }

        public double getReward() {
            return this.reward;
        }

        public String getAction() {
            return this.action;
        }

        public boolean isRewardCampaign() {
            return this.isRewardCampaign;
        }

        public void setRewardCampaign(boolean rewardCampaign) {
            this.isRewardCampaign = rewardCampaign;
        }

        public long getRewardExpiryTime() {
            return this.rewardExpiryTime;
        }

        public long getRewardAmount() {
            return this.rewardAmount;
        }

        public String getRewardLabel() {
            return this.rewardLabel;
        }

        public void setRewardLabel(String rewardLabel) {
            this.rewardLabel = rewardLabel;
        }

        public String getRewardDisplay() {
            return this.rewardDisplay;
        }

        public void setRewardDisplay(String rewardDisplay) {
            this.rewardDisplay = rewardDisplay;
        }

        public boolean isFromClaim() {
            return this.fromClaim;
        }

        public void setFromClaim(boolean fromClaim) {
            this.fromClaim = fromClaim;
        }

        public int getAmount() {
            return this.amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public String getClaimedOn() {
            return this.claimedOn;
        }

        public void setClaimedOn(String claimedOn) {
            this.claimedOn = claimedOn;
        }

        public String getRewardedOn() {
            return this.rewardedOn;
        }

        /** Also sets the rewarded time parsed from it. */
        public void setRewardedOn(String rewardedOn) {
            this.rewardedOn = rewardedOn;
            this.rewardedTime = TimeConverter.parseTimeMillis(rewardedOn, "", true);
        }

        /**
         * Progress of a taken reward towards its goal, as tracked for its app: bytes used
         * (CPA_DATA) or milliseconds spent (CPA_TIME); 0 otherwise or when not tracked.
         */
        public long getCompletedAmount() {
            if (this.content == null) {
                return 0L;
            }
            RewardCompletionTracker tracker = ServiceLocator.get(RewardCompletionTracker.class);
            RewardCompletionTracker.RewardInfo info = tracker.getReward(this.content.getPackageName());
            if (info == null) {
                return 0L;
            }
            if (info.rewardType == RewardCompletionTracker.RewardType.CPA_DATA) {
                return info.dataConsumed;
            } else if (info.rewardType == RewardCompletionTracker.RewardType.CPA_TIME) {
                return info.timeElapsed;
            }
            return 0L;
        }

        /**
         * True when no progress is tracked for the app of this reward (nothing stored in
         * RewardCompletionTracker, e.g. a claim that came without a conversion URL).
         */
        public boolean isUsageUntracked() {
            if (this.content == null) {
                return true;
            }
            RewardCompletionTracker tracker = ServiceLocator.get(RewardCompletionTracker.class);
            return tracker.getReward(this.content.getPackageName()) == null;
        }

        public boolean isRedeemable() {
            return this.redeemable;
        }

        public void setRedeemable(boolean redeemable) {
            this.redeemable = redeemable;
        }

        public boolean isLimited() {
            return this.limited;
        }

        public void setLimited(boolean limited) {
            this.limited = limited;
        }

        /**
         * Leaves every field at its default; callers fill it through setters.
         */
        public Campaign() {
        }

        /**
         * Builds a topup entry from a claim alone: it has no content, fromClaim marks it as
         * claim-built, and redeemedTime is parsed from the claim's redeemedOn string.
         */
        public Campaign(CatalogWebDataModel.Claim claim) {
            this.pendingFlag = claim.isPending();
            this.isTopupFlag = claim.isCompleted();
            this.campaignId = claim.getCampaignId();
            this.redeemedOn = claim.getRedeemedOn();
            this.redeemedTime = TimeConverter.parseTimeMillis(this.redeemedOn, "", true);
            this.amount = claim.getAmount();
            this.fromClaim = true;
        }

        /**
         * Matches content by contentId, fills the data-campaign or the reward fields depending on
         * claimedCampaign, then applies every claim with the same campaign id. The static context
         * must already be set by parseCatalog, because labels come from string resources.
         */
        public Campaign(JSONObject jsonObject, List<CatalogWebDataModel.Content> contentList, List<CatalogWebDataModel.Claim> claimList, boolean claimedCampaign, boolean topup, String currencySymbol, long serverTime) throws JSONException {
            this.campaignId = jsonObject.optInt("");
            this.contentId = jsonObject.optInt("contentId");
            this.isRewardCampaign = claimedCampaign;
            // The loop does not stop at a match, so when two contents share an id the last one
            // wins.
            for (CatalogWebDataModel.Content content : contentList)
                if (content.getContentId() == this.contentId)
                    this.content = content;
            if (!claimedCampaign) {
                this.campaignName = jsonObject.optString("name");
                this.startTime = jsonObject.optString("startTime");
                this.endTime = jsonObject.optString("endTime");
                this.startTimeMillis = TimeConverter.parseTimeMillis(this.startTime, "", true);
                // -1 stands for no end time; compareEndTime and the time-exhaustion check both
                // test for it.
                this.endTimeMillis = -1L;
                if (!TextUtils.isEmpty(this.endTime) && !this.endTime.equalsIgnoreCase("null")) {
                    this.endTimeMillis = TimeConverter.parseTimeMillis(this.endTime, "", true);
                } else {
                    this.endTime = null;
                }
                this.usage = jsonObject.optLong("usage");
                // -1 marks unlimited usage, so all three labels use the unlimited string instead
                // of a formatted size.
                if (this.usage == -1L) {
                    this.unitLabel = context.getResources().getString(R.string.unlimited);
                    this.usageLabel = context.getResources().getString(R.string.unlimited);
                    this.usageLabelFormatted = CaseFormatter.applyCase(context.getResources().getString(R.string.unlimited),
                            CaseFormatter.CaseMode.LOWER_CASE);
                } else {
                    // Both labels are the get string, a space and the formatted usage, while
                    // usageLabelFormatted holds the formatted number alone.
                    ByteScale.FormattedNumber formattedNumber = ByteScale.format(this.usage, null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                    this.unitLabel = context.getResources().getString(R.string.get) +
                            context.getResources().getString(R.string.space) + formattedNumber.getText();
                    this.usageLabel = context.getResources().getString(R.string.get) +
                            context.getResources().getString(R.string.space) + formattedNumber.getText();
                    this.usageLabelFormatted = formattedNumber.getText();
                }
                if (jsonObject.has("location") && !jsonObject.isNull("location"))
                    this.location = new GeoFence(jsonObject.getJSONObject("location"));
                // operators is read with getJSONArray, so unlike location and sponsorId it is not
                // checked for null before reading.
                if (jsonObject.has("operators")) {
                    JSONArray jSONArray = jsonObject.getJSONArray("operators");
                    for (int i = 0; i < jSONArray.length(); i++)
                        this.operatorIds.add(jSONArray.getInt(i));
                }
                // Starts from the usage stored on the device for this campaign; a matching claim
                // may replace or update it below.
                this.currentUsage = RequestCallback.getUsedData(SponsoredDataApplication.getAppContext(), this.campaignId);
                if (jsonObject.has("sponsorId") && !jsonObject.isNull("sponsorId")) {
                    this.hasSponsor = true;
                    this.sponsorId = jsonObject.optInt("sponsorId");
                }
            } else {
                // The server value is multiplied by 1000; a missing or null value falls back to 30
                // days in milliseconds, 2,592,000,000.
                if (!jsonObject.isNull("rewardExpiryTime"))
                    this.rewardExpiryTime = jsonObject.optLong("rewardExpiryTime") * 1000L;
                else
                    this.rewardExpiryTime = 30L * 24L * 3600L * 1000L;
                // Matched case-insensitively against the enum names; any other value leaves
                // conversionModel null and threshold at 0.
                String conversionModelName = jsonObject.optString("conversionModel", "");
                if (conversionModelName.equalsIgnoreCase(RewardCompletionTracker.RewardType.CPA.toString())) {
                    this.conversionModel = RewardCompletionTracker.RewardType.CPA;
                } else if (conversionModelName.equalsIgnoreCase(RewardCompletionTracker.RewardType.CPA_DATA.toString())) {
                    this.conversionModel = RewardCompletionTracker.RewardType.CPA_DATA;
                    this.threshold = jsonObject.optLong("threshold", 0L);
                    this.thresholdLabel = ByteScale.format(this.threshold, null, true, false, CaseFormatter.CaseMode.NO_FORMATTING).getText();
                } else if (conversionModelName.equalsIgnoreCase(RewardCompletionTracker.RewardType.CPA_TIME.toString())) {
                    this.conversionModel = RewardCompletionTracker.RewardType.CPA_TIME;
                    this.threshold = jsonObject.optLong("threshold", 0L);
                    // Example: a threshold of 600 becomes 600000 before it is formatted as a
                    // localized duration.
                    this.threshold *= 1000L;
                    this.thresholdLabel = TimeConverter.formatDurationLocalized(this.threshold, "", "", context);
                }
                this.reward = jsonObject.optDouble("reward");
                // Converted with the static data rate set by parseCatalog; the result drives both
                // reward labels.
                this.rewardAmount = Utils.toByteCountForUnit(CatalogWebDataModel.dataRate, this.reward);

                ByteScale.FormattedNumber formattedNumber = ByteScale.format(this.rewardAmount,
                        null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);

                this.rewardDisplay = context.getResources().getString(R.string.get) +
                        context.getResources().getString(R.string.space) + formattedNumber.getText();
                this.rewardLabel = formattedNumber.getText();
                this.action = jsonObject.optString("action");
            }
            // Each claim with this campaign id is applied in list order. A featured claim sets
            // only featuredFlag; any other claim copies its pending, claim id, completed and
            // claimed state, and a later match overwrites what an earlier one set.
            for (CatalogWebDataModel.Claim claim : claimList) {
                if (claim.getCampaignId() == this.campaignId) {
                    this.featuredFlag = claim.isFeatured();
                    if (!this.featuredFlag) {
                        this.pendingFlag = claim.isPending();
                        this.claimId = claim.getClaimId();
                        this.isTopupFlag = claim.isCompleted();
                        this.autoClaimed = claim.isClaimedCampaign();
                        this.claimedFlag = claim.isClaimedCampaign();
                        // Only claimed data campaigns go through the usage and exhaustion checks.
                        if (this.claimedFlag) {
                            // A local count of zero is replaced by the usage the server reported.
                            if (this.currentUsage == 0L)
                                this.currentUsage = claim.getUsage();
                            // Data exhaustion is checked before time exhaustion. Example: usage
                            // 1000 and current usage 1200 give current usage 1000, exhausted by
                            // DATA and no longer claimed. An unlimited campaign can only expire by
                            // time, once serverTime passes a known end.
                            if (this.currentUsage >= this.usage && this.usage != -1L) {
                                this.currentUsage = (this.currentUsage > this.usage) ? this.usage :
                                        this.currentUsage;
                                this.exhausted = true;
                                this.exhaustionType = UsageEvent.ExhaustionType.DATA;
                                this.claimedFlag = false;
                            } else if (this.endTimeMillis != -1L && serverTime > this.endTimeMillis) {
                                this.exhausted = true;
                                this.exhaustionType = UsageEvent.ExhaustionType.TIME;
                                this.claimedFlag = false;
                            }
                            // With debug stats on, a RECEIVED row records the server's usage for
                            // this claim.
                            AppSettings preferences = ServiceLocator.get(AppSettings.class);
                            if (getContent() != null && preferences.getBoolean(AppSettings.ConfigKey.IS_NEEDED_TO_WRITE_DEBUG_STATS_FILE, true)) {
                                String info = buildUsageRow("RECEIVED", claim.getCampaignId(),
                                        getContent().getContentId(), "", "", "", claim.getUsage(),
                                        RequestCallback.getServerData(SponsoredDataApplication.getAppContext(), this.campaignId), "", "");
                                appendUsageLog(info);
                                Logger.log("", info);
                            }
                            // For every claimed campaign the server usage goes to RequestCallback
                            // and into lastReceivedUsage, whether exhausted or not.
                            RequestCallback.putElapsed(claim.getCampaignId(), claim.getUsage());
                            this.lastReceivedUsage = claim.getUsage();
                            // For a campaign still live with positive server usage, the stored
                            // local usage is updated with that value, capped at the campaign's
                            // limit unless it is unlimited, and the returned value becomes
                            // currentUsage.
                            if (!this.exhausted && claim != null && claim.getUsage() > 0L) {
                                if (this.usage == -1L) {
                                    this.currentUsage = RequestCallback.updateUsedData(SponsoredDataApplication.getAppContext(), this.campaignId, claim.getUsage());
                                } else {
                                    this.currentUsage = RequestCallback.updateUsedData(SponsoredDataApplication.getAppContext(), this.campaignId,
                                            (claim.getUsage() > this.usage) ? this.usage : claim.getUsage());
                                }
                            }
                        }
                        // Copied from every non-featured match; reward claims are the ones that
                        // carry conversionUrl and rewardedOn.
                        this.conversionUrl = claim.getConversionUrl();
                        this.rewardedOn = claim.getRewardedOn();
                        this.claimedOn = claim.getClaimedOn();
                        this.rewardedTime = TimeConverter.parseTimeMillis(this.rewardedOn, "", true);
                        this.claimedTime = TimeConverter.parseTimeMillis(this.claimedOn, "", true);
                        // A pending reward whose model is not CPA, including one whose model is
                        // null, gets an end time of claim time plus expiry. Example: a null expiry
                        // field gives claim time plus 30 days, also stored as a string in the
                        // pattern shown.
                        if (claimedCampaign && this.pendingFlag &&
                                this.conversionModel != RewardCompletionTracker.RewardType.CPA) {
                            this.endTimeMillis = this.claimedTime + this.rewardExpiryTime;
                            this.endTime = TimeConverter.getTimeFromMillis(this.endTimeMillis, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, true);
                        }
                    }
                }
            }
        }

        /**
         * Reads the flagged field.
         */
        public boolean isPrompted() {
            return this.flagged;
        }

        public void setPrompted(boolean flagged) {
            this.flagged = flagged;
        }

        public GeoFence getLocation() {
            return this.location;
        }

        public boolean isAutoClaimed() {
            return this.autoClaimed;
        }

        public void setAutoClaimed(boolean autoClaimed) {
            this.autoClaimed = autoClaimed;
        }

        public String getSponsorLogo() {
            return this.sponsorLogo;
        }

        public void setSponsorLogo(String sponsorLogo) {
            this.sponsorLogo = sponsorLogo;
        }

        /**
         * Copies logo and name from the first sponsor whose id equals sponsorId. A display of
         * NAME, LOGO or BOTH, in any case, picks the mode; an empty display falls back to NAME,
         * and any other value leaves displayMode unchanged. No match leaves all three fields
         * untouched.
         */
        public void applySponsor(List<Sponsor> sponsorList) {
            for (Sponsor sponsor : sponsorList) {
                if (sponsor.getId() == this.sponsorId) {
                    setSponsorLogo(sponsor.getIconUrl());
                    setSponsorName(sponsor.getName());
                    if (!TextUtils.isEmpty(sponsor.getDisplay())) {
                        if (sponsor.getDisplay().equalsIgnoreCase("NAME")) {
                            setDisplayMode(ReferralModels.BrandDisplayMode.NAME);
                        } else if (sponsor.getDisplay().equalsIgnoreCase("LOGO")) {
                            setDisplayMode(ReferralModels.BrandDisplayMode.LOGO);
                        } else if (sponsor.getDisplay().equalsIgnoreCase("BOTH")) {
                            setDisplayMode(ReferralModels.BrandDisplayMode.BOTH);
                        }
                    } else {
                        setDisplayMode(ReferralModels.BrandDisplayMode.NAME);
                    }
                    break;
                }
            }
        }

        public String getSponsorName() {
            return this.sponsorName;
        }

        public void setSponsorName(String sponsorName) {
            this.sponsorName = sponsorName;
        }

        public ReferralModels.BrandDisplayMode getDisplayMode() {
            return this.displayMode;
        }

        public void setDisplayMode(ReferralModels.BrandDisplayMode displayMode) {
            this.displayMode = displayMode;
        }

        public boolean hasSponsor() {
            return this.hasSponsor;
        }

        public boolean isExhausted() {
            return this.exhausted;
        }

        public int getClaimId() {
            return this.claimId;
        }

        public void setClaimId(int claimId) {
            this.claimId = claimId;
        }

        public int getCampaignId() {
            return this.campaignId;
        }

        public void setCampaignId(int campaignId) {
            this.campaignId = campaignId;
        }

        public int getContentId() {
            return this.contentId;
        }

        public void setContentId(int contentId) {
            this.contentId = contentId;
        }

        public String getStartTime() {
            return this.startTime;
        }

        public String getEndTime() {
            return this.endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public long getUsage() {
            return this.usage;
        }

        public void setUsage(long usage) {
            this.usage = usage;
        }

        /**
         * Null when the campaign has no location.
         */
        public String getSponsorLocationName() {
            return (this.location != null) ? this.location.getName() : null;
        }

        /**
         * Live list; empty for rewards and claim-built entries.
         */
        public List<Integer> getOperatorIds() {
            return this.operatorIds;
        }

        public Content getContent() {
            return this.content;
        }

        public void setContent(Content content) {
            this.content = content;
        }

        public boolean isFeatured() {
            return this.featuredFlag;
        }

        public boolean isClaimed() {
            return this.claimedFlag;
        }

        public void setClaimed(boolean claimedFlag) {
            this.claimedFlag = claimedFlag;
        }

        public void setRewardType(OfferListMode.ClaimResult rewardType) {
            this.rewardType = rewardType;
        }

        public OfferListMode.ClaimResult getRewardType() {
            return this.rewardType;
        }

        /**
         * Reads the same flag as isExhausted.
         */
        public boolean isLimitReached() {
            return this.exhausted;
        }

        public UsageEvent.ExhaustionType getExhaustionType() {
            return this.exhaustionType;
        }

        /**
         * Sets both exhaustion fields together.
         */
        public void setExhaustion(UsageEvent.ExhaustionType exhaustionType, boolean exhausted) {
            this.exhausted = exhausted;
            this.exhaustionType = exhaustionType;
        }

        public boolean isPending() {
            return this.pendingFlag;
        }

        public void setPending(boolean pendingFlag) {
            this.pendingFlag = pendingFlag;
        }

        public boolean isTopup() {
            return this.isTopupFlag;
        }

        public void setTopup(boolean topupFlag) {
            this.isTopupFlag = topupFlag;
        }

        public boolean isRewarded() {
            return this.rewardedFlag;
        }

        public void setRewarded(boolean rewardedFlag) {
            this.rewardedFlag = rewardedFlag;
        }

        public void setDeferred(boolean deferred) {
            this.deferred = deferred;
        }

        public long getRedeemedTime() {
            return this.redeemedTime;
        }

        public long getRewardedTime() {
            return this.rewardedTime;
        }

        public long getClaimedTime() {
            return this.claimedTime;
        }

        public void setRedeemedTime(long redeemedTime) {
            this.redeemedTime = redeemedTime;
        }

        public void setClaimedTime(long claimedTime) {
            this.claimedTime = claimedTime;
        }

        public long getStartTimeMillis() {
            return this.startTimeMillis;
        }

        public long getEndTimeMillis() {
            return this.endTimeMillis;
        }

        /**
         * Returns the value it stored.
         */
        public long setEndTimeMillis(long endTimeMillis) {
            this.endTimeMillis = endTimeMillis;
            return endTimeMillis;
        }

        public String getUsageLabelFormatted() {
            return this.usageLabelFormatted;
        }

        public void setUsageLabelFormatted(String usageLabelFormatted) {
            this.usageLabelFormatted = usageLabelFormatted;
        }

        public String getUsageLabel() {
            return this.usageLabel;
        }

        public void setUsageLabel(String usageLabel) {
            this.usageLabel = usageLabel;
        }

        public String getUnitLabel() {
            return this.unitLabel;
        }

        public void setUnitLabel(String unitLabel) {
            this.unitLabel = unitLabel;
        }

        public long getLastReceivedUsage() {
            return this.lastReceivedUsage;
        }

        public long getCurrentUsage() {
            return this.currentUsage;
        }

        public void setCurrentUsage(long currentUsage) {
            this.currentUsage = currentUsage;
        }

        /**
         * Object.clone makes a shallow copy, so the copy shares operatorIds, content and location
         * with the original.
         */
        public Object clone() {
            Campaign campaign = null;
            try {
                campaign = (Campaign) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return campaign;
        }

        /**
         * Orders by endTimeMillis ascending, with -1, meaning no end, after every known end.
         * Example: this ends at 100 and another at -1 gives -1; both at -1 give 0.
         */
        public int compareEndTime(Campaign another) {
            int result = 0;
            long endTimeMillis = another.getEndTimeMillis();
            long currentTimeMillis = getEndTimeMillis();
            if (currentTimeMillis == -1L && endTimeMillis != -1L) {
                result = 1;
            } else if (currentTimeMillis != -1L && endTimeMillis == -1L) {
                result = -1;
            } else if (currentTimeMillis != -1L && endTimeMillis != -1L) {
                result = Long.compare(currentTimeMillis, endTimeMillis);
            }
            return result;
        }

        /**
         * A cast failure throws ClassCastException when the argument is not a Campaign.
         */
        public int compareTo(Object claim) {
            return compareEndTime((CatalogWebDataModel.Campaign) claim);
        }

        public boolean isProcessed() {
            return this.processed;
        }

        public void setProcessed(boolean processed) {
            this.processed = processed;
        }
    }

    /**
     * Appends one row to USAGE_DATA_INFO.csv at the root of external storage. When the file does
     * not exist yet it is created, and the header and a blank line are written before the row. I/O
     * failures are printed and logged, never thrown, so callers continue.
     */
    private static void appendUsageLog(String info) {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/USAGE_DATA_INFO.csv");
            if (!file.isFile()) {
                file.createNewFile();
                info = csvHeader() + "\n\n" + info;
            }
            FileOutputStream fos = new FileOutputStream(file, true);
            PrintWriter pw = new PrintWriter(fos);
            pw.println(info);
            pw.flush();
            pw.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("CatalogWebDataModel",
                    "******* File not found. Did you add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Column names in the order buildUsageRow writes its values; the two must change together.
     */
    private static String csvHeader() {
        List<String> list = new ArrayList<>();
        list.add("Timestamp");
        list.add("Status");
        list.add("Campaign_ID");
        list.add("App_ID");
        list.add("InBytes");
        list.add("OutBytes");
        list.add("TotalBytes");
        list.add("Last_Total_From_Server");
        list.add("Current_Total_As_Per_Client");
        list.add("EndTime");
        list.add("HttpStatusCode");
        return TextUtils.join(",", list);
    }


    /**
     * Joins eleven fields with commas, led by the timestamp from Utils.getUtcTimestamp, in the
     * column order of csvHeader.
     */
    private static String buildUsageRow(String status, int campaignId, int contentId, String in,
                                        String out, String total, long serverTotal, long clientTotal,
                                        String endTime, String httpCode) {
        List<String> list = new ArrayList<>();
        list.add(Utils.getUtcTimestamp());
        list.add(status);
        list.add(String.valueOf(campaignId));
        list.add(String.valueOf(contentId));
        list.add(String.valueOf(in));
        list.add(String.valueOf(out));
        list.add(String.valueOf(total));
        list.add(String.valueOf(serverTotal));
        list.add(String.valueOf(clientTotal));
        list.add(endTime);
        list.add(httpCode);
        return TextUtils.join(",", list);

    }


    /**
     * Sponsor entry from the sponsors array; applySponsor reads its id, icon, name and display.
     */
    public static class Sponsor {
        private int id;

        private String iconUrl;

        private String display;

        private String name;

        public Sponsor(JSONObject jsonObject) {
            this.id = jsonObject.optInt("");
            this.iconUrl = jsonObject.optString("iconUrl");
            this.display = jsonObject.optString("display");
            this.name = jsonObject.optString("name");
        }

        public int getId() {
            return this.id;
        }

        public String getIconUrl() {
            return this.iconUrl;
        }

        public String getDisplay() {
            return this.display;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Holds only a name; compareTo treats every pair as equal and casts its argument to Content.
     */
    public static class RequestedContent implements Serializable, Comparable {
        private String name;

        public RequestedContent(JSONObject jsonObject) {
            this.name = jsonObject.optString("name");
        }

        public int compareContent(Content content) {
            return 0;
        }

        public int compareTo(Object content) {
            return compareContent((CatalogWebDataModel.Content) content);
        }
    }

    /**
     * One entry from a claim or featured section; the section name together with the reward and
     * topup flags chooses which fields are read and which state flag is set.
     */
    public static class Claim implements Serializable, Comparable {
        private boolean isClaimedCampaign;

        private boolean isReward;

        private boolean isFeatured;

        private boolean isPending;

        private boolean isCompleted;

        private boolean isTopup;

        private int claimId;

        private int campaignId;

        private String claimedOn;

        private String redeemedOn;

        private String rewardedOn;

        private long usage;

        private int amount;

        private String status;

        private String conversionUrl;

        /**
         * Featured entry given only as an id; besides the id it stores only isReward.
         */
        public Claim(int campaignId, boolean isReward) {
            this.isReward = isReward;
            this.campaignId = campaignId;
            this.isFeatured = true;
        }

        /**
         * The reward flag is checked before the topup flag. Section names match
         * case-insensitively, and a section not listed for its kind sets no state flag.
         */
        public Claim(JSONObject jsonObject, String section, boolean isReward, boolean isTopup) {
            this.campaignId = jsonObject.optInt("");
            this.claimedOn = jsonObject.optString("claimedOn");
            this.claimId = jsonObject.optInt("claimId");
            if (isReward) {
                this.isReward = true;
                if (section.equalsIgnoreCase("completedRewards")) {
                    this.isCompleted = true;
                    this.rewardedOn = jsonObject.optString("rewardedOn");
                } else if (section.equalsIgnoreCase("pendingRewards")) {
                    this.isPending = true;
                    this.conversionUrl = jsonObject.optString("conversionUrl");
                } else if (section.equalsIgnoreCase("featuredRewards")) {
                    this.isFeatured = true;
                }
            } else if (isTopup) {
                this.isTopup = true;
                this.amount = jsonObject.optInt("amount");
                this.status = jsonObject.optString("status");
                this.redeemedOn = jsonObject.optString("redeemedOn");
                if (section.equalsIgnoreCase("pendingTopups")) {
                    this.isPending = true;
                } else if (section.equalsIgnoreCase("completedTopups")) {
                    // A non-empty completedOn replaces redeemedOn for completed topups.
                    this.isCompleted = true;
                    String str = jsonObject.optString("completedOn");
                    if (!TextUtils.isEmpty(str))
                        this.redeemedOn = str;
                }
            } else if (section.equalsIgnoreCase("claimedCampaigns")) {
                this.isClaimedCampaign = true;
                this.claimId = jsonObject.optInt("claimId");
                this.usage = jsonObject.optLong("usage");
            } else if (section.equalsIgnoreCase("featuredCampaigns")) {
                this.isFeatured = true;
            }
        }

        public int getAmount() {
            return this.amount;
        }

        public String getConversionUrl() {
            return this.conversionUrl;
        }

        public int getCampaignId() {
            return this.campaignId;
        }

        public String getRewardedOn() {
            return this.rewardedOn;
        }

        public String getRedeemedOn() {
            return this.redeemedOn;
        }

        public int getClaimId() {
            return this.claimId;
        }

        public String getClaimedOn() {
            return this.claimedOn;
        }

        public long getUsage() {
            return this.usage;
        }

        public boolean isClaimedCampaign() {
            return this.isClaimedCampaign;
        }

        public boolean isFeatured() {
            return this.isFeatured;
        }

        public boolean isPending() {
            return this.isPending;
        }

        public boolean isCompleted() {
            return this.isCompleted;
        }

        /**
         * Every claim compares equal to any argument of the accepted type.
         */
        public int compareContent(Content content) {
            return 0;
        }

        public int compareTo(Object content) {
            return compareContent((CatalogWebDataModel.Content) content);
        }
    }

    /**
     * Reads the name, the radius and a single point taken from the same object's lat and long
     * fields; radius is required, and getInt throws JSONException when it is missing or not a
     * number.
     */
    public static class GeoFence implements Serializable {
        private String name;

        private int radius;

        private GeoPoint[] points;

        public GeoFence(JSONObject jsonObject) throws JSONException {
            this.name = jsonObject.optString("name");
            this.radius = jsonObject.getInt("radius");
            this.points = new GeoPoint[1];
            this.points[0] = new GeoPoint(jsonObject);
        }

        public int getRadius() {
            return this.radius;
        }

        public String getName() {
            return this.name;
        }

        public GeoPoint[] getPoints() {
            return this.points;
        }
    }

    public static class GeoPoint implements Serializable {
        private float latitude;

        private float longitude;

        /**
         * lat and long are read as strings and parsed; a value Float.parseFloat rejects throws
         * NumberFormatException rather than JSONException.
         */
        public GeoPoint(JSONObject points) throws JSONException {
            this.latitude = Float.parseFloat(points.getString("lat"));
            this.longitude = Float.parseFloat(points.getString("long"));
        }

        public float getLatitude() {
            return this.latitude;
        }

        public float getLongitude() {
            return this.longitude;
        }
    }

    /**
     * An app or content item from the contents array. Categories and campaigns refer to it by
     * contentId, and parseCatalog groups items by package name.
     */
    public static class Content implements Serializable, Comparable {
        private static final String[] EMPTY_STRINGS = new String[0];

        private static final List<Integer> EMPTY_INT_LIST = new ArrayList<>();

        private String name;

        private int contentId;

        private String iconUrl;

        private String bannerUrl;

        private String backgroundUrl;

        private String baseUrl;

        private int categoryId;

        private boolean highlighted = false;

        private boolean hidden = false;

        private boolean featured;

        private boolean pinned;

        private String tagLine;

        private String tagLineOverride;

        /**
         * The array fields start as the shared empty array.
         */
        private String[] supportedOs = EMPTY_STRINGS;

        private String[] supportedRegions = Content.EMPTY_STRINGS;

        private String[] excludedPackages = Content.EMPTY_STRINGS;

        private String[] extraPermissions = Content.EMPTY_STRINGS;

        private String packageName;

        private long remainingUsage;

        private boolean operatorAvailable;

        private long duration;

        private String displayName;

        /**
         * Set only by the three-argument constructor; compareTo orders by it.
         */
        private long sortRank;

        private int channelId;

        private boolean allowStoreSignedOnly;

        /**
         * Orders by sortRank, highest first.
         */
        public int compareTo(Object content) {
            return compareRemainingUsage((Content) content);
        }

        /**
         * Lightweight item with name, icon and a sort rank; every other field keeps its default.
         */
        public Content(String name, String imageUrl, long timestamp) {
            this.name = name;
            this.iconUrl = imageUrl;
            this.sortRank = timestamp;
        }

        /**
         * Reads the item from JSON, where contentId overrides an id read earlier. The list passed
         * in is searched for this content id, and a hit marks the item operator-available;
         * parseCatalog passes the favourite content ids here.
         */
        public Content(JSONObject jsonObject, List<Integer> operatorIds) {
            this.baseUrl = jsonObject.optString("baseUrl");
            this.backgroundUrl = jsonObject.optString("backgroundUrl");
            if (jsonObject.has(""))
                this.contentId = jsonObject.optInt("");
            if (jsonObject.has("contentId"))
                this.contentId = jsonObject.optInt("contentId");
            this.duration = jsonObject.optLong("duration");
            this.bannerUrl = jsonObject.optString("bannerUrl");
            this.channelId = jsonObject.optInt("channelId");
            this.iconUrl = jsonObject.optString("iconUrl");
            this.name = jsonObject.optString("name");
            this.allowStoreSignedOnly = jsonObject.optBoolean("allowStoreSignedOnly", false);
            this.remainingUsage = jsonObject.optLong("remainingUsage", 0L);
            this.packageName = jsonObject.optString("packageName");
            // tagLine stays null when the field is missing or null.
            if (!jsonObject.isNull("tagLine"))
                this.tagLine = jsonObject.optString("tagLine");
            if (jsonObject.has("categoryId"))
                this.categoryId = jsonObject.optInt("categoryId");
            for (Integer integer : operatorIds) {
                if (integer == contentId) {
                    operatorAvailable = true;
                    break;
                }
            }
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setTagLineOverride(String tagLineOverride) {
            this.tagLineOverride = tagLineOverride;
        }

        public int getCategoryId() {
            return this.categoryId;
        }

        public String getName() {
            return this.name;
        }

        public int getContentId() {
            return this.contentId;
        }

        public boolean isOperatorAvailable() {
            return this.operatorAvailable;
        }

        public boolean isAllowStoreSignedOnly() {
            return this.allowStoreSignedOnly;
        }


        public String getIconUrl() {
            return this.iconUrl;
        }

        public void setOperatorAvailable(boolean operatorAvailable) {
            this.operatorAvailable = operatorAvailable;
        }

        public void setFeatured(boolean featured) {
            this.featured = featured;
        }

        public void setPinned(boolean pinned) {
            this.pinned = pinned;
        }

        /**
         * Example: sortRank 5 against 3 gives -1, so the higher rank sorts first.
         */
        public int compareRemainingUsage(Content content) {

            return (this.sortRank > content.sortRank) ? -1 : ((this.sortRank < content.sortRank) ? 1 : 0);
        }

        public String getPackageName() {
            return this.packageName;
        }
    }

    /**
     * A named group of contents; the list belongs to the category, but the Content objects in it
     * are shared with the model's contents.
     */
    public static class ContentCategory implements Serializable, Cloneable {
        private String name;

        private String iconUrl;

        private String bannerUrl;

        private String backgroundUrl;

        private int id;

        private List<CatalogWebDataModel.Content> contents;

        private List<CatalogWebDataModel.RequestedContent> requestedContents;

        private boolean isAll;

        /**
         * Takes every content whose categoryId equals this id, and sets its display name to the
         * category name and its tag-line override to the category icon URL. Because the Content
         * objects are shared, a later category with the same id overwrites these values. The isAll
         * flag and the requested contents list are stored as given.
         */
        public ContentCategory(JSONObject jsonObject, boolean isAll, List<CatalogWebDataModel.Content> contentList, List<CatalogWebDataModel.RequestedContent> requestedContents) {
            this.contents = new ArrayList<>();
            this.requestedContents = requestedContents;
            this.isAll = isAll;
            if (jsonObject.has(""))
                this.id = jsonObject.optInt("");
            this.name = jsonObject.optString("name", "");
            if (jsonObject.has("iconUrl"))
                this.iconUrl = jsonObject.optString("iconUrl");
            if (jsonObject.has("bannerUrl"))
                this.bannerUrl = jsonObject.optString("bannerUrl");
            if (jsonObject.has("backgroundUrl"))
                this.backgroundUrl = jsonObject.optString("backgroundUrl");
            for (CatalogWebDataModel.Content item : contentList) {

                if (item.categoryId == this.id) {
                    item.setDisplayName(this.name);
                    item.setTagLineOverride(this.iconUrl);
                    this.contents.add(item);
                }
            }
        }

        /**
         * Builds the All category from a copy of the whole content list, named from the all_text
         * string resource; its id stays 0.
         */
        public ContentCategory(List<CatalogWebDataModel.Content> contentList, long serverTime, List<RequestedContent> requestedContents) {
            this.contents = new ArrayList<>();
            this.requestedContents = requestedContents;

            this.contents.addAll(contentList);
            this.name = Utils.getStringResource(R.string.all_text);
        }

        /**
         * Shallow copy; the copy shares the contents list with the original.
         */
        public Object clone() {
            ContentCategory contentCategory = null;
            try {
                contentCategory = (ContentCategory) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return contentCategory;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public List<CatalogWebDataModel.Content> getContents() {
            return this.contents;
        }

        /**
         * Returns a new array sized to the list.
         */
        public CatalogWebDataModel.Content[] getContentArray() {
            return (CatalogWebDataModel.Content[]) this.contents.toArray(new CatalogWebDataModel.Content[this.contents.size()]);
        }
    }
}
