/*
 * Caches share links and runs the credit redemption flow against the Branch SDK, keeping its state
 * in AppSettings obtained through ServiceLocator. initialize must run before the other methods,
 * because it sets settings and branch and loads the cached URLs and history. startSession then
 * opens a single Branch session. The redeeming flag is shared with the listener and callback
 * classes, which clear it and refresh the count when the flow stops. checkCreditTimers drives
 * periodic claiming and history pruning on new threads.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.core.lib.app.ContextProvider;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.util.ByteScale;
import com.meltario.freeway.android.util.NotificationHelper;
import com.meltario.freeway.android.util.OnEventListener;
import com.meltario.freeway.android.util.ReferralModels;
import com.meltario.freeway.android.util.TimeConverter;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages share links and the credit redemption chain: claimCredits, then loadRewards, then
 * redeemRewards, then the server conversion, then onCreditsRedeemed. Pending credits and the
 * credit history are persisted in AppSettings.
 */
public class BranchCreditManager
        implements ServiceLocator.ServiceModule {

    /**
     * Makes startSession start the Branch session once, until endSession clears the flag.
     */
    private boolean initialized = false;
    /**
     * Used for Branch setup, link generation and reward notifications.
     */
    private Context context;

    /* All credits static vars */
    private final int creditTimeoutMillis = 21600000;

    /**
     * Cached share URLs keyed by "source_messageId". They are written to BRANCH_URLS on every
     * change and guarded by branchUrlsLock.
     */
    private JSONObject branchUrls = new JSONObject();
    private final Object branchUrlsLock = new Object();

    /**
     * Redeemed credit entries, each with source, redeemedTime and dataEarned. They are written to
     * BRANCH_REDEEMED_CREDIT_HISTORY on every change.
     */
    private JSONArray creditHistory = new JSONArray();
    private final Object creditHistoryLock = new Object();

    /**
     * Passed to TimeConverter.getNDaysBeforeMillis to get the age cutoff used in
     * pruneCreditHistory.
     */
    private final int maxHistoryEntries = 10;

    private final long maxHistoryBytes = 1048576L;

    /**
     * Null until initialize runs; every method that reads or writes prefs depends on it.
     */
    AppSettings settings;

    /**
     * Set in initialize. CreditPointsListener reads the Branch credit balance through it.
     */
    Branch branch;

    /**
     * True while a claim is in progress, so overlapping claimCredits calls skip the fetch. It is
     * set in claimCredits and cleared by the listeners and callbacks when the flow stops.
     */
    boolean redeeming;

    /**
     * Receives the share link results produced by generateLink.
     */
    private CreditEventListener listener;

    /**
     * Receives the redeemed running total as a string.
     */
    private PendingCountListener pendingCountListener;

    /**
     * Notified once a redemption has updated the stored balance.
     */
    private OnEventListener creditListener;


    /**
     * Does no lookups; settings and branch stay null until initialize runs.
     */
    public BranchCreditManager(Context context) {
        redeeming = false;
        this.context = context;
    }

    /**
     * All About Credit History
     */
    private void loadCreditHistory() {
        // A missing or empty prefs value leaves the empty array from the field initializer.
        // Unparsable JSON is printed and also leaves that empty array.
        String creditHistoryString = settings.getString(AppSettings.ConfigKey.BRANCH_REDEEMED_CREDIT_HISTORY, true);
        try {
            if (!TextUtils.isEmpty(creditHistoryString)) {
                this.creditHistory = new JSONArray(creditHistoryString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This function checks for dated credits and remove the credits history those are older than DAYS_BEFORE e.g. 10 days
     * It will simply remove the saved credit from the local history list after the specific date
     */
    final void pruneCreditHistory() {
        synchronized (creditHistoryLock) {
            // An empty history is left as it is and is not written back to prefs.
            if (creditHistory != null && creditHistory.length() > 0) {
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < creditHistory.length(); i++) {
                    JSONObject jsonObject = creditHistory.optJSONObject(i);
                    if (jsonObject != null) {
                        // Entries without redeemedTime read as 0 and are dropped by the cutoff
                        // check.
                        Long redeemedTime = jsonObject.optLong("redeemedTime");
                        // Keeps entries at or after the cutoff that TimeConverter returns for
                        // maxHistoryEntries (10).
                        if (redeemedTime >= TimeConverter.getNDaysBeforeMillis(maxHistoryEntries)) {
                            newArray.put(jsonObject);
                        }
                    }
                }
                // Swapping in the filtered array while holding the lock stops getCreditHistory
                // from copying a half-built list.
                creditHistory = newArray;
                // save to shared prefs
                settings.putString(AppSettings.ConfigKey.BRANCH_REDEEMED_CREDIT_HISTORY, creditHistory.toString(), true);
            }
        }
    }

    /**
     * Appends one entry stamped with the current time and the credits just redeemed, then writes
     * the whole array back to prefs.
     */
    private void appendCreditEntry(int creditsEarned) {
        try {
            if (creditHistory == null) {
                creditHistory = new JSONArray();
            }
            synchronized (creditHistoryLock) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("source", ReferralModels.AttributionProvider.BRANCH_IO.getLabel());
                jsonObject.put("redeemedTime", System.currentTimeMillis());
                jsonObject.put("dataEarned", creditsEarned);
                creditHistory.put(jsonObject);

                // save credit history in shared prefs
                settings.putString(AppSettings.ConfigKey.BRANCH_REDEEMED_CREDIT_HISTORY, creditHistory.toString(), true);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty array, when there is no history.
     */
    public JSONArray getCreditHistory() {
        JSONArray jsonArray = null;
        if (creditHistory != null && creditHistory.length() > 0) {
            synchronized (creditHistoryLock) {
                /*
                 * passing JSONArray(JsonArray.toString()) created a deep copy of
                 * original array object
                 */
                try {
                    jsonArray = new JSONArray(creditHistory.toString());
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    private void saveMessageId(String messageId) {
        // Only a non-empty id that differs from the saved one is stored. Storing it drops every
        // cached URL.
        if (!TextUtils.isEmpty(messageId) && isNewMessageId(messageId)) {
            settings.putString(AppSettings.ConfigKey.MESSAGE_ID_FOR_BRANCH_URL, messageId, true);
            clearBranchUrls();
        }
    }

    private boolean isNewMessageId(String messageId) {
        String savedId = settings.getString(AppSettings.ConfigKey.MESSAGE_ID_FOR_BRANCH_URL, true);
        // The comparison ignores case, so ids that differ only in case count as the same id.
        return (!TextUtils.isEmpty(messageId)) && !messageId.equalsIgnoreCase(savedId);
    }

    private void clearBranchUrls() {
        // The prefs copy and the in-memory object are both cleared while holding the same lock.
        synchronized (branchUrlsLock) {
            settings.putString(AppSettings.ConfigKey.BRANCH_URLS, null, true);
            branchUrls = new JSONObject();
        }
    }

    /**
     * Called by BranchLinkListener after a successful link creation. The key joins source and
     * messageId with an underscore, so "sms" and "42" give "sms_42".
     */
    final void saveBranchUrl(final String source, String messageId, final String url) {
        try {
            if (branchUrls == null) {
                branchUrls = new JSONObject();
            }
            synchronized (branchUrlsLock) {
                String key = source + "_" + messageId;
                branchUrls.put(key, url);
                settings.putString(AppSettings.ConfigKey.BRANCH_URLS, branchUrls.toString(), true);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBranchUrls() {
        String branchURLString = settings.getString(AppSettings.ConfigKey.BRANCH_URLS, true);
        try {
            if (!TextUtils.isEmpty(branchURLString)) {
                this.branchUrls = new JSONObject(branchURLString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getBranchUrl(String source, String messageId) {
        String branchURL = null;
        if (branchUrls != null) {
            synchronized (branchUrlsLock) {
                String key = source + "_" + messageId;
                // optString returns an empty string for a missing key, which generateLink treats
                // as not cached.
                branchURL = branchUrls.optString(key);
            }
        }
        return branchURL;
    }

    @Override
    public void initialize() {
        // settings must be set first, because both load methods read from it.
        settings = ServiceLocator.get(AppSettings.class);
        this.loadBranchUrls();
        this.loadCreditHistory();

        // Branch is set up with getAutoInstance before getInstance fetches the instance stored in
        // branch.
        Branch.getAutoInstance(this.context);
        this.branch = Branch.getInstance(ContextProvider.getContext());
    }

    public void startSession(Activity activity) {
        if (!this.initialized) {
            // The activity's intent data is passed so Branch can read a deep link that opened the
            // activity.
            this.branch.initSession(new BranchInitListener(this), activity.getIntent().getData(), activity);
            this.initialized = true;
        }
    }

    /**
     * Drops the cached URLs and resets initialized, so the next startSession opens a new Branch
     * session.
     */
    public void endSession() {
        this.clearBranchUrls();
        Branch.getInstance().logout();
        this.initialized = false;
    }

    /**
     * True only when Branch is available and its first referring params contain "$identity_id".
     */
    public boolean hasIdentity() {
        if (Branch.getInstance() != null) {
            JSONObject installParams = Branch.getInstance().getFirstReferringParams();
            if (installParams != null) {
                return installParams.has("$identity_id");
            }
        }
        return false;
    }


    public void login(String userId, LinkResultListener linkResultListener) {
        // The listener gets true when setIdentity finishes without an error.
        Branch.getInstance().setIdentity(userId, new BranchLinkCallback(this, linkResultListener));
    }

    public void userCompletedAction(String action) {
        Branch.getInstance().userCompletedAction(action);
    }

    public void generateLink(final String source, final String channelNetwork, ReferralModels.ShareChannel shareChannel, String messageId) {
        // saveMessageId runs first, so a new message id empties the cache before the lookup. A
        // cached URL is reported to the listener at once. Otherwise createBranchLink reports the
        // URL later through BranchLinkListener. channelNetwork becomes both the link's feature and
        // the title given to the listener.
        this.saveMessageId(messageId);
        //
        String existingURL = this.getBranchUrl(source, messageId);
        if (TextUtils.isEmpty(existingURL)) {
            this.createBranchLink(source, channelNetwork, shareChannel.name(), messageId);
        } else {
            this.notifyListener(source, channelNetwork, existingURL);
        }
    }

    /**
     * Creates deep linked url to be sent out platforms
     */
    private void createBranchLink(final String source, final String title, String utmSource, String messageId) {
        // The share channel name becomes the link channel. The campaign is set only when messageId
        // is non-empty.
        LinkProperties linkProperties = new LinkProperties()
                .setChannel(utmSource)
                .addControlParameter("$android_deeplink_path", "custom/path")
                .setFeature(title);
        if (!TextUtils.isEmpty(messageId)) {
            linkProperties.setCampaign(messageId);
        }
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject();
        branchUniversalObject.generateShortUrl(this.context, linkProperties, new BranchLinkListener(this, source, messageId, title));
    }

    /**
     * Fetch pending credits
     */
    public void claimCredits() {
        // notify pending credits count to listener
        this.notifyPendingCount();
        // The count is refreshed even while a claim is running; only a caller that finds redeeming
        // false starts the fetch.
        if (!this.redeeming) {
            this.redeeming = true;
            // check if there are credits to claim from branch.io
            this.fetchCreditPoints();
        }
    }

    /**
     * True when Branch reports credits or a stored pending amount is still waiting. For example, 0
     * from Branch with 3 pending returns true.
     */
    final boolean hasPendingCredits(int creditPoints) {
        int pendingCredits = this.settings.getInt(AppSettings.ConfigKey.PENDING_BRANCH_CREDIT_TO_REDEEM, true);
        return (creditPoints > 0 || pendingCredits > 0);
    }

    /**
     * Fetch credit points from branch.io
     */
    private void fetchCreditPoints() {
        // The result arrives in CreditPointsListener, which decides whether to redeem or to resend
        // pending credits.
        this.branch.loadRewards(new CreditPointsListener(this));
    }

    /**
     * Redeem credits points from branch.io
     */
    final void redeemCredits(final int creditPoints) {
        // RedeemCreditsListener adds these points to the pending store once Branch confirms the
        // redemption.
        Branch.getInstance().redeemRewards(creditPoints, new RedeemCreditsListener(this, creditPoints));
    }

    /**
     * Adds to the stored pending amount and returns the new total; 2 stored plus 5 gives 7.
     */
    final int addPendingCredits(final int creditPoints) {
        int pendingCredits = this.settings.getInt(AppSettings.ConfigKey.PENDING_BRANCH_CREDIT_TO_REDEEM, true);
        pendingCredits = pendingCredits + creditPoints;
        this.settings.putInt(AppSettings.ConfigKey.PENDING_BRANCH_CREDIT_TO_REDEEM, pendingCredits, true);
        return pendingCredits;
    }

    /**
     * redeem credits from our server
     */
    final void sendCreditsToServer(final int creditPoints) {
        try {
            // Each credit becomes 1048576 bytes, sent as a decimal string, so 7 credits become
            // "7340032". The int is widened to long before multiplying.
            String bytesToGive = String.valueOf(creditPoints * 1048576L);
            // Error alerts use the current activity's errorHandler when there is a current
            // activity. showErrorDialogs is true for this request. RedeemCreditsCallback finishes
            // the flow.
            WebApiCalls.promoRewardConversionCallback(
                    new RedeemCreditsCallback(this,
                            null,
                            SponsoredDataApplication.currentActivity != null ? SponsoredDataApplication.currentActivity.errorHandler : null, SponsoredDataApplication.currentActivity, true, creditPoints),
                            ReferralModels.RewardKind.BRANCH_IO.name(),
                            bytesToGive,
                            new WebApiCalls.RequestOptions(this.settings, true, false),
                            true);
        } catch (InterruptedException e) {
            // An interrupted request ends the claim so a later claimCredits can start again. The
            // pending amount stays stored for that retry.
            this.redeeming = false;
            this.notifyPendingCount();
            e.printStackTrace();
        }
    }

    /**
     * Store credits redeemed from branch.io to local system and increase balance based on conversion ticket
     *
     * @param creditPoints number of credit from api
     */
    void onCreditsRedeemed(int creditPoints, String balance) {
        // creditPoints is the pending total that was sent to the server. Zeroing pending stops the
        // next claim from sending it again.
        this.settings.putInt(AppSettings.ConfigKey.PENDING_BRANCH_CREDIT_TO_REDEEM, 0, true);
        // Adds to the user's running total; 4 earlier plus 7 now stores 11.
        int credits = this.getPendingCredits() + creditPoints;
        //
        this.appendCreditEntry(creditPoints);
        this.settings.putIntForKey(this.creditKey(), credits, true);
        // notify pending credits count to listener
        this.notifyPendingCount();
        //
        this.trackReferralEarned(creditPoints);
        // need to update balance using conversion
        this.settings.putString(AppSettings.ConfigKey.BALANCE, balance, true);
        // Listeners are notified only after the new balance string has been stored.
        this.notifyCreditChanged();
        // trigger ui message
        showRewardMessage(creditPoints);
    }

    /**
     * Builds a per-user key from country code, phone number and the TOTAL_BRANCH_REDEEMED_CREDIT
     * name, so each number keeps its own total.
     */
    private String creditKey() {
        return this.settings.getString(AppSettings.ConfigKey.COUNTRY_CODE, true) +
                this.settings.getString(AppSettings.ConfigKey.PHONE_NUMBER, true) +
                ReferralModels.BalanceMetric.TOTAL_BRANCH_REDEEMED_CREDIT.toString();
    }

    private int getPendingCredits() {
        // Returns the redeemed running total stored under creditKey, with "0" as the default when
        // unset.
        return this.settings.getIntForKey(this.creditKey(), "0", true);
    }

    /**
     * Convert credits to props object to pass in analytics
     *
     * @param creditPoints number of credit
     */
    private void trackReferralEarned(int creditPoints) {
        // Zero credits skip the conversion. Otherwise the bytes for creditPoints units are
        // converted using the stored DATA_RATE.
        double valueEarned = (creditPoints != 0) ? Utils.toByteCountForUnit(this.settings.getString(AppSettings.ConfigKey.DATA_RATE, true), ByteScale.getUnitBytes() * creditPoints) : 0;
        EventTracker eventTracker = ServiceLocator.get(EventTracker.class);
        Map<String, Object> props = new HashMap<>();
        props.put(EventTracker.EventKey.type.toString(), ReferralModels.CounterType.REFERAL.toString());
        props.put(EventTracker.EventKey.amount.toString(), valueEarned);
        // Reads the total after onCreditsRedeemed has stored it, so the total includes these
        // credits.
        props.put(EventTracker.EventKey.totalAmount.toString(), this.getPendingCredits());
        eventTracker.track(EventTracker.EventType.CREDITS_EARNED, props);
    }

    /**
     * Keeps track of the credit timers. Credits are claimed and the credit history is pruned
     * once their timeouts have elapsed; each timer is reset when it fires.
     *
     * @param secondsElapsed time elapsed since previous call of this method in milliseconds
     */
    public void checkCreditTimers(int secondsElapsed) {
        // check if claim credits is elapsed
        int checkCreditTimer = this.settings.getInt(AppSettings.ConfigKey.CHECK_BRANCH_CREDIT_TIME, true) + secondsElapsed;
        // The timers build up across calls in prefs. A stored 21000000 plus 700000 gives 21700000,
        // which reaches 21600000. The claim then starts and the timer resets to 0.
        boolean claimCredits = checkCreditTimer >= this.creditTimeoutMillis;
        // reset timer
        this.settings.putInt(AppSettings.ConfigKey.CHECK_BRANCH_CREDIT_TIME, (claimCredits) ? 0 : checkCreditTimer, true);
        if (claimCredits) {
            // check credits on a separate thread
            new CreditCheckThread(this).start();
        }
        // check if keep history is elapsed
        int keepHistoryTimer = this.settings.getInt(AppSettings.ConfigKey.KEEP_BRANCH_HISTORY_TIME, true) + secondsElapsed;
        // The history timer works the same way under its own prefs key, with 864000000 as its
        // threshold.
        boolean keepHistory = keepHistoryTimer >= 864000000;
        // reset timer
        this.settings.putInt(AppSettings.ConfigKey.KEEP_BRANCH_HISTORY_TIME, (keepHistory) ? 0 : keepHistoryTimer, true);
        if (keepHistory) {
            new CreditHistoryThread(this).start();
        }
    }


    /* Branch IO callbacks */
    public void setListener(CreditEventListener listener) {
        // Replaces any earlier listener; only one is kept.
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    final void notifyListener(String source, String title, String url) {
        // Also called by BranchLinkListener, which passes whatever URL Branch returned, even when
        // link creation failed.
        if (this.listener != null) {
            this.listener.onCreditEvent(source, title, url);
        }
    }

    public void setPendingCountListener(PendingCountListener pendingCountListener) {
        this.pendingCountListener = pendingCountListener;
    }

    public void setCreditListener(OnEventListener creditListener) {
        this.creditListener = creditListener;
    }

    public void clearCreditListener() {
        this.creditListener = null;
    }

    /**
     * Pending credit count is notified using this api
     */
    public void notifyPendingCount() {
        if (this.pendingCountListener != null) {
            int credits = getPendingCredits();
            // Reports the redeemed running total from getPendingCredits as a string.
            this.pendingCountListener.onPendingCount(String.valueOf(credits));
        }
    }

    public void notifyCreditChanged() {
        if (this.creditListener != null) {
            // Always sends BRANCH_IO as the event kind.
            this.creditListener.onEvent(ReferralModels.RewardKind.BRANCH_IO);
        }
    }

    public void showRewardMessage(int creditPoint) {
        // Zero or negative credit counts show nothing.
        if (creditPoint > 0) {
            // The credit count fills the placeholder in the message resource.
            String message = String.format(Utils.getStringResource(R.string.earn_reward_on_share_completion_message), creditPoint);
            String title = Utils.getStringResource(R.string.dialog_fisrt_time_register_bonus_message_title);
            // A notification is used when the app is in the background or has no current
            // activity. Otherwise a dialog is posted to the current activity's UI thread.
            if (!Utils.isPackageInForeground(context, Utils.getPackageName()) || SponsoredDataApplication.currentActivity == null) {
                NotificationHelper.createNotification(context, R.drawable.app_icon, title, message, "com.meltario.sponsered.open.freeway.category_freeway_2.0", true);
            } else {
                // A dialog session is created for the current activity, and ShowRewardRunnable
                // shows the alert on that activity's UI thread.
                AlertHelper dialogs = SponsoredDataApplication.getInstance().createSession((Activity) SponsoredDataApplication.currentActivity);
                SponsoredDataApplication.currentActivity.runOnUiThread(new ShowRewardRunnable(this, dialogs, title, message));
            }
        }
    }


    /**
     * Receives the redeemed total as a decimal string.
     */
    public interface PendingCountListener {
        void onPendingCount(String credits);
    }

    /**
     * success is true when the Branch call finished without an error.
     */
    public interface LinkResultListener {
        void onLinkResult(boolean success);
    }

    /**
     * Receives the share source, title and URL for each generateLink call.
     */
    public interface CreditEventListener {
        void onCreditEvent(String source, String title, String url);
    }
}
