/*
 * Keeps two offer lists in step with the catalog's eligible campaigns and turns them into Android
 * notifications, alongside separate data-usage alerts. initialize must run first: it wires
 * preferences and the catalog, registers for progress callbacks, and reloads persisted offers,
 * handled data alerts and used content ids. Each NotificationTask pass compares the eligible
 * campaigns with currentOffers, queues unseen ones in newOffers, and later pops one notifiable
 * offer into a notification; both lists persist as JSON arrays in AppSettings. Catalog progress
 * callbacks separately raise data alerts and suppress repeats for a campaign at or below an
 * already alerted percentage.
 */
package com.meltario.smb.backgroundtask;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.core.lib.service.ServiceLocator.ServiceModule;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.CatalogManager.CampaignProgressListener;
import com.meltario.freeway.android.DataLimitMapping;
import com.meltario.freeway.android.DataLimitOption;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.util.ByteScale;
import com.meltario.freeway.android.util.CaseFormatter.CaseMode;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferNotificationManager implements ServiceModule, CampaignProgressListener {
    private static final String logTag = OfferNotificationManager.class.getSimpleName();
    private final String campaignIdKey = "campaignId";
    private final String notificationPercentageKey = "notificationPercentage";

    private SimpleDateFormat isoDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat(
            "MMM dd, ''yy");
    private final String dataExhaustMessage;
    private final String dataThresholdMessage;
    /**
     * One entry per data-limit alert already raised, with the percentage it was raised at; loaded
     * in initialize and rewritten in full on each new alert.
     */
    private List<HandledCampaign> campaignNotifications;

    AppSettings preferences;
    /**
     * Minimum gap between offer notifications; isNotificationDue turns it into milliseconds.
     */
    private final long notificationIntervalHours = 6L;
    private CatalogManager usageProvider;
    private List<OfferRecord> newOffersBacking = new ArrayList<OfferRecord>();
    private List<OfferRecord> currentOffersBacking = new ArrayList<OfferRecord>();
    /**
     * Offers found since an earlier refresh and not yet notified; NotificationTask reads and
     * removes entries directly, and initialize replaces this with the list read from storage.
     */
    List<OfferRecord> newOffers = Collections.synchronizedList(newOffersBacking);
    /**
     * Identity-only records (offer id and campaign flag) of the eligible campaigns seen at the
     * last refresh, used to detect new ones.
     */
    private List<OfferRecord> currentOffers = Collections.synchronizedList(currentOffersBacking);
    /**
     * A single worker thread, so queued NotificationTask passes run one at a time in submit order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Merged ids from getUsedContentIds, persisted under USED_CONTENT_ID_LIST and checked by
     * isContentUsed.
     */
    private List<Integer> usedContentIds = new ArrayList<Integer>();
    Context context;
    /**
     * Never reassigned in this class, so findNotifiableOfferIndex always takes its BOTH branch.
     */
    private DisplayMode displayMode = DisplayMode.BOTH;
    /**
     * Field names persisted for new offers; each must be a name OfferRecord.getField and setField
     * recognize, or it is saved as an empty string and ignored on load.
     */
    String[] newOfferKeys  = {"offerId", "contentId", "offerAppName", "isCampaign", "dataBytes", "isAppUsed"};
    /**
     * Only identity fields are stored for current offers, so loaded records keep the no-argument
     * constructor's defaults for the rest, which match the probe records built in refreshOffers
     * and matchesCurrentOffers.
     */
    private String[] currentOfferKeys = {"offerId", "isCampaign"};

    public enum OfferType {
        NEW_OFFER, CURRENT_OFFER
    };

    public enum DisplayMode {
        CAMPAIGN, REWARD, BOTH
    };

    public OfferNotificationManager(Context context) {
        this.context = context;
        dataExhaustMessage = context.getResources().getString(R.string.data_exhaust_message);
        dataThresholdMessage = context.getResources().getString(R.string.data_threshold_message);
    }

    @Override
    public void initialize() {
        // Must be set first: loadHandledCampaigns and loadOffers below both read through
        // preferences.
        preferences = ServiceLocator.get(AppSettings.class);
        usageProvider = ServiceLocator.get(CatalogManager.class);
        // From here on, catalog progress reaches onProgress.
        usageProvider.addProgressListener(this);

        campaignNotifications = loadHandledCampaigns();
        newOffers = loadOffers(newOfferKeys, OfferType.NEW_OFFER);
        currentOffers = loadOffers(currentOfferKeys, OfferType.CURRENT_OFFER);

        // Reads back the list text that saveUsedContentIds writes with List.toString.
        usedContentIds = Utils.parseIntegerList(
                preferences.getString(ConfigKey.USED_CONTENT_ID_LIST, true));
    }

    final List<Campaign> getUsageList() {
        return usageProvider.getEligibleCampaigns();
    }

    /**
     * Ids come from the catalog's reward campaign list; saveUsedContentIds merges them into
     * usedContentIds.
     */
    private List<Integer> getUsedContentIds() {
        return usageProvider.getRewardCampaignIds();
    }

    /**
     * Each offer type has its own settings key, so the new and current lists are stored apart.
     */
    private ConfigKey getOfferDataKey(OfferType offerType) {
        ConfigKey key = null;
        switch (offerType){
            case NEW_OFFER:
                key = ConfigKey.NEW_OFFER_DATA_JSON;
                break;
            case CURRENT_OFFER:
                key = ConfigKey.CURRENT_OFFER_DATA_JSON;
                break;
        }
        return key;
    }

    /**
     * Serializes each record as a JSON object holding only offerFields, read through getField, and
     * writes the array in one putString. A null or empty list writes nothing and leaves the stored
     * value as it was; clearNewOffers is what blanks the new-offer data. A record whose put fails
     * is left out while the others are still saved.
     */
    public void saveOffers(String[] offerFields, List<OfferRecord> offers, OfferType offerType) {
        if (offers != null && offers.size() > 0) {
            JSONArray array = new JSONArray();
            for (OfferRecord offerRecord : offers) {
                JSONObject json = new JSONObject();
                try {
                    for (String field : offerFields) {
                        json.put(field, offerRecord.getField(field));
                    }
                    array.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            preferences.putString(getOfferDataKey(offerType),
                    array.toString(), true);
        }
    }

    /**
     * Rebuilds records from the stored JSON array: entries that aren't objects are skipped,
     * missing fields become empty strings via optString, and fields not in offerFields keep the
     * no-argument defaults. An empty setting or unparseable text yields an empty list.
     */
    private List<OfferRecord> loadOffers(String[] offerFields, OfferType offerType) {
        List<OfferRecord> offers = new ArrayList<OfferRecord>();

        String jsonStr = preferences.getString(getOfferDataKey(offerType), true);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONArray jarray = new JSONArray(jsonStr);
                if (jarray.length() > 0) {
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject json = jarray.optJSONObject(i);
                        if (json != null) {
                            OfferRecord offerRecord = new OfferRecord();
                            for (String field : offerFields) {
                                offerRecord.setField(field, json.optString(field));
                            }
                            offers.add(offerRecord);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return offers;
    }

    // Due on the very first check, or once the interval since the last notification has passed.
    final boolean isNotificationDue() {
        long last = preferences.getLong(ConfigKey.LAST_NOTIFICATION_SHOWN_TIME, true);
        long now = System.currentTimeMillis();
        long next = last;
        boolean result = false;
        if (next == 0) {
            result = true;
            next = now;
        }
        // 6 × 60 × 60 × 1000 = 21,600,000 ms; with last = T the pass is due from T + 21,600,000
        // onward, while at T + 5 hours it is not.
        long notificationDuration = notificationIntervalHours * 60 * 60 * 1000;
        if (now >= next + notificationDuration) {
            result = true;
        }
        return result;
    }

    /**
     * Adds each reward campaign id not already present, so repeated calls leave no duplicates, and
     * writes the list only when something was added. Example: stored [3, 7] and catalog [7, 9]
     * gives [3, 7, 9] and one write; catalog [3] alone writes nothing.
     */
    final void saveUsedContentIds() {
        List<Integer> usedIds = getUsedContentIds();

        boolean hasLabels = false;

        if (usedIds != null && usedIds.size() > 0) {
            for (Integer id : usedIds) {
                if (!usedContentIds.contains(id)) {
                    usedContentIds.add(id);
                    hasLabels = true;
                }
            }
        }

        if (hasLabels && usedContentIds != null && usedContentIds.size() > 0) {
            preferences.putString(ConfigKey.USED_CONTENT_ID_LIST,
                    usedContentIds.toString(), true);
        }
    }

    /**
     * Rebuilds currentOffers from campaigns and queues each campaign not found there as a full
     * record in newOffers. Null or empty input changes nothing. Because isOfferNew is false while
     * currentOffers is empty, a refresh that starts from an empty currentOffers only seeds it and
     * queues no offers.
     */
    void refreshOffers(List<Campaign> campaigns) {
        if (campaigns != null && campaigns.size() > 0) {

            boolean hasNewOffers = false;
            ArrayList<OfferRecord> updatedList = new ArrayList<OfferRecord>();
            for (Campaign campaign : campaigns) {
                if (campaign != null) {
                    int campaignId = campaign.getCampaignId();
                    boolean isCampaign = !campaign.isRewardCampaign();
                    // Probe record with only id and campaign flag set; the -1, empty and false
                    // placeholders match the defaults of records loaded from storage, so in effect
                    // contains compares just those two fields.
                    OfferRecord offer = new OfferRecord(campaignId, -1, "", isCampaign, -1, false);
                    updatedList.add(offer);
                    if (isOfferNew(offer)) {
                        int contentId = campaign.getContentId();
                        String offerAppName = campaign.getContent().getName();
                        // Sponsored campaigns use getUsage directly; reward campaigns convert the
                        // reward as reward / DATA_RATE × getBytesPerUnit(), truncated to long.
                        // Example: reward 10 at a rate of 2 gives 5 units times getBytesPerUnit().
                        // DATA_RATE must parse as a double, or NumberFormatException propagates
                        // out of refreshOffers.
                        long dataBytes = isCampaign ? campaign.getUsage() :
                                (long) (campaign.getReward()
                                        / Double.parseDouble(preferences
                                        .getString(ConfigKey.DATA_RATE, true)) * ByteScale
                                        .getBytesPerUnit());
                        boolean isAppUsed = isContentUsed(contentId);
                        OfferRecord newOffer = new OfferRecord(campaignId, contentId,
                                offerAppName, isCampaign, dataBytes, isAppUsed);
                        newOffers.add(newOffer);
                        hasNewOffers = true;
                    }
                }
            }
            // currentOffers now refers to updatedList, which is persisted right away; newOffers is
            // rewritten only when something was queued.
            currentOffers.clear();
            currentOffers = updatedList;
            saveOffers(currentOfferKeys, currentOffers, OfferType.CURRENT_OFFER);
            if (hasNewOffers) {
                saveOffers(newOfferKeys, newOffers, OfferType.NEW_OFFER);
            }
        }
    }

    /**
     * False for a null or empty id list; otherwise true when contentId is among the merged ids.
     */
    private boolean isContentUsed(Integer contentId) {
        boolean result = false;
        if (usedContentIds != null && usedContentIds.size() > 0) {
            result = usedContentIds.contains(contentId);
        }
        return result;
    }

    /**
     * Empties the in-memory queue and writes an empty string, which loadOffers reads back as no
     * offers.
     */
    public void clearNewOffers() {
        if (newOffers != null) {
            newOffers.clear();
        }
        preferences.putString(getOfferDataKey(OfferType.NEW_OFFER), "" ,true);
    }

    /**
     * Comparison goes through OfferRecord.equals, so id and campaign flag must both match for an
     * offer to count as known.
     */
    private boolean isOfferNew(OfferRecord offer) {
        boolean result = false;
        if (currentOffers != null && currentOffers.size() > 0) {
            result = !currentOffers.contains(offer);
        }
        return result;
    }

    /**
     * Returns true when the campaigns differ from currentOffers: the sizes differ, or some
     * campaign has no equal record there; null or empty input returns false. Example: current {5
     * sponsored, 8 reward} and incoming {5 sponsored, 9 reward} are the same size, but 9 is not
     * found, so true. A campaign whose reward flag flips also counts as different.
     */
    boolean matchesCurrentOffers(List<Campaign> campaigns) {
        boolean changed = false;
        if (campaigns != null && campaigns.size() > 0) {
            if (campaigns.size() != currentOffers.size()) {
                changed = true;
            } else {
                for (Campaign c : campaigns) {
                    int campaignId = c.getCampaignId();
                    boolean isCampaign = !c.isRewardCampaign();
                    OfferRecord offer = new OfferRecord(campaignId, -1, "", isCampaign, -1, false);
                    if (!currentOffers.contains(offer)) {
                        changed = true;
                        break;
                    }
                }
            }
        }
        return changed;
    }

    // When no offer is notifiable the returned index equals the list size.
    final int findNotifiableOfferIndex() {
        // Stays -1 when newOffers is null or empty, which NotificationTask's bounds check rejects.
        int offerIndex = -1;
        if (newOffers != null && newOffers.size() > 0) {
            // When true, sponsored offers are notifiable whether or not their app was used; when
            // false, only those whose app was used.
            boolean showBoth = preferences.getBoolean(ConfigKey.SHOW_NOTIFICATION_FOR_NEW_OFFER, true);
            boolean isNotifiable = false;
            for (offerIndex = 0; offerIndex < newOffers.size(); offerIndex++) {
                OfferRecord offerRecord = newOffers.get(offerIndex);
                if (offerRecord != null) {
                    // CAMPAIGN takes sponsored offers filtered by showBoth and app use, REWARD
                    // takes reward offers, BOTH takes either; null records are passed over.
                    // Example in BOTH with showBoth false: [sponsored unused, reward] returns 1.
                    switch (displayMode) {
                        case CAMPAIGN:
                            if (offerRecord.isCampaign()) {
                                if (showBoth) {
                                    isNotifiable = true;
                                } else {
                                    isNotifiable = offerRecord.isAppUsed();
                                }
                            }
                            break;
                        case REWARD:
                            if (!offerRecord.isCampaign()) {
                                isNotifiable = true;
                            }
                            break;
                        case BOTH:
                            if (offerRecord.isCampaign()) {
                                if (showBoth) {
                                    isNotifiable = true;
                                } else {
                                    isNotifiable = offerRecord.isAppUsed();
                                }
                            } else {
                                isNotifiable = true;
                            }
                            break;
                    }
                }
                // isNotifiable is not reset between records, but the loop stops as soon as it
                // turns true, so the index returned is the first match.
                if (isNotifiable) {
                    break;
                }
            }
        }
        return offerIndex;
    }

    /**
     * Each call queues a separate pass on the single worker thread.
     */
    public void scheduleNotification(){
        executor.submit(new NotificationTask(this));
    }

    /**
     * Returns header then message, the order NotificationTask reads with get(0) and get(1); a null
     * offer yields an empty list. A dataBytes of -1 is shown as the unlimited text, otherwise
     * ByteScale formats the byte count into the header.
     */
    List<String> buildNotificationTexts(OfferRecord offer) {
        List<String> messages = new ArrayList<String>();
        if (offer != null) {
            String dataStr = null;
            if (offer.getDataBytes() == -1) {
                dataStr = Utils.getStringResource(R.string.unlimited);
            } else {
                dataStr = ByteScale
                        .format(offer.getDataBytes(), null, true,
                                false,
                                CaseMode.NO_FORMATTING).getText();
            }
            String notificationHeader = String.format(context.getResources().getString(
                    R.string.offer_notification_header_text), dataStr);
            String notificationMessage = String.format(context.getResources().getString(
                    R.string.offer_notification_message_text), offer.getOfferAppName());
            messages.add(notificationHeader);
            messages.add(notificationMessage);
        }
        return messages;
    }

    /**
     * Parses stored alerts into HandledCampaign entries. Missing text or null preferences give an
     * empty list; a malformed entry stops parsing, keeping the entries read before it.
     */
    private List<HandledCampaign> loadHandledCampaigns() {
        List<HandledCampaign> handledCampaigns = new ArrayList<HandledCampaign>();
        if (preferences != null) {
            String jsonStr = preferences
                    .getString(ConfigKey.DATA_NOTIFICATION_HANDLED_CAMPAIGN_IDS_JSON, true);
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONArray jarray = new JSONArray(jsonStr);
                    if (jarray.length() > 0) {
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject json = jarray.getJSONObject(i);
                            int campaignId = json.optInt(campaignIdKey);
                            HandledCampaign handledCampaign = new HandledCampaign(campaignId);
                            handledCampaign
                                    .setNotificationPercentage(json.getInt(notificationPercentageKey));
                            handledCampaigns.add(handledCampaign);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return handledCampaigns;
    }

    /**
     * Rewrites the whole alert list as one JSON array; an empty list writes nothing.
     */
    private void saveHandledCampaigns(List<HandledCampaign> handledCampaigns) {
        if (handledCampaigns != null && handledCampaigns.size() > 0) {
            JSONArray array = new JSONArray();

            for (HandledCampaign handledCampaign : handledCampaigns) {
                JSONObject json = new JSONObject();
                try {
                    json.put(campaignIdKey, handledCampaign.getCampaignId());
                    json.put(notificationPercentageKey,
                            handledCampaign.getNotificationPercentage());
                    array.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            preferences
                    .putString(ConfigKey.DATA_NOTIFICATION_HANDLED_CAMPAIGN_IDS_JSON,
                            array.toString(), true);
        }
    }

    /**
     * Records the alert before showing it, so later progress at this or a lower threshold is
     * suppressed by isCampaignNotified. Nothing is recorded or shown while usage is below the
     * threshold, because the message is then empty. The message serves as both title and text, and
     * the id is campaignId + 100.
     */
    private void showDataLimitNotification(Campaign campaign, DataLimitOption limitOption, int percentDataUsed) {
        String notificationMessage = buildDataLimitMessage(campaign, limitOption, percentDataUsed);
        if (!TextUtils.isEmpty(notificationMessage)) {

            HandledCampaign notificationCampaign = new HandledCampaign(campaign.getCampaignId());
            notificationCampaign.setNotificationPercentage(limitOption.getPercentage());

            if (campaignNotifications != null) {
                campaignNotifications.add(notificationCampaign);
            }
            saveHandledCampaigns(campaignNotifications);

            Logger.log(logTag, "showDataLimitNotifications:: Showing notifications");

            showNotification(createNotification(context, "com.meltario.sponsered.open.freeway.category_freeway_2.0",
                    notificationMessage, notificationMessage, R.drawable.app_icon),
                    campaign.getCampaignId() + 100);
        }
    }

    @Override
    public void onProgress(Campaign campaign, int percentage) {
        boolean isDataNotificationEnabled = preferences.getBoolean(ConfigKey.ENABLE_DATA_LIMIT_NOTIFICATIONS, true);
        DataLimitOption limitOption = DataLimitMapping.options[
                preferences.getInt(ConfigKey.DATA_LIMIT_SELECTION, true)];
        boolean isNotificationShown = isCampaignNotified(campaign.getCampaignId(), limitOption);

        Logger.log(logTag, "onDataConsumed::isDataNotificationEnabled = " + isDataNotificationEnabled + "");
        Logger.log(logTag, "onDataConsumed::isNotificationShown = " + isNotificationShown + "");
        if (isDataNotificationEnabled && !isNotificationShown) {
            showDataLimitNotification(campaign, limitOption, percentage);
        }
    }

    /**
     * Example: a recorded 80 against an option of 50 counts as notified; a recorded 50 against an
     * option of 80 does not, so the higher threshold can still alert.
     */
    private boolean isCampaignNotified(int campaignId, DataLimitOption option) {
        boolean isNotificationShown = false;
        if (campaignNotifications != null && campaignNotifications.size() > 0) {
            for (HandledCampaign campaign : campaignNotifications) {
                if (campaign.getCampaignId() == campaignId
                        && campaign.getNotificationPercentage() >= option.getPercentage()) {
                    isNotificationShown = true;
                    break;
                }
            }
        }
        return isNotificationShown;
    }

    /**
     * Returns an empty string below the threshold. Example: option 75 with 60 used gives empty;
     * with 80 used it gives the threshold text formatted with 75 and the app name. HUNDRED_PERCENT
     * uses the exhaust text instead.
     */
    private String buildDataLimitMessage(Campaign campaign, DataLimitOption option, int percentUsed) {
        Logger.log(logTag, "getNotificationMessage::Data Percentage used = " + percentUsed + "");
        Logger.log(logTag, "getNotificationMessage::NotificationType = " + option);

        boolean isNotificationAllowed = percentUsed >= option.getPercentage();
        Logger.log(logTag, "getNotificationMessage::isNotificationAllowedForGivenPercent = "
                + isNotificationAllowed + "");

        String notificationMessage = "";
        if (isNotificationAllowed) {
            boolean isDataExhausted = option == DataLimitOption.HUNDRED_PERCENT;
            if (isDataExhausted) {
                notificationMessage = String.format(dataExhaustMessage,
                        option.getPercentage(), campaign.getContent().getName());
            } else {
                notificationMessage = String.format(dataThresholdMessage,
                        option.getPercentage(), campaign.getContent().getName());
            }
        }
        return notificationMessage;
    }

    /**
     * Posting with an id already on screen replaces that notification rather than adding another.
     */
    protected void showNotification(Notification notification, int id) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, notification);
    }

    /**
     * The tap target is a PendingIntent for an intent with the given action; when an activity is
     * current, its declared parent stack is placed beneath it.
     */
    protected Notification createNotification(Context context,
                                              String notificationRedirectionAction,
                                              String title, String message,
                                              int smallNotificationIconResourceId) {
        Intent backRedirectionIntent = new Intent();
        backRedirectionIntent.setAction(notificationRedirectionAction);
        BaseActivity currentActivity = SponsoredDataApplication.currentActivity;
        PendingIntent contentIntent = null;
        if (currentActivity != null) {
            contentIntent = createPendingIntent(context, currentActivity.getClass(),
                    backRedirectionIntent);
        } else {
            contentIntent = createPendingIntent(context, null,
                    backRedirectionIntent);
        }
        Notification.Builder builder = buildNotificationBuilder(context,
                contentIntent, title, message, smallNotificationIconResourceId);
        if (builder != null) {
            Notification notification = builder.build();
            return notification;
        } else {
            return null;
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT updates a matching existing PendingIntent instead of
     * creating a new one.
     */
    private PendingIntent createPendingIntent(Context context,
                                              Class<?> currentNotificationActivityClazz, Intent backRedirectionIntent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        if (currentNotificationActivityClazz != null) {
            stackBuilder.addParentStack(currentNotificationActivityClazz);
        }
        stackBuilder.addNextIntent(backRedirectionIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * BigTextStyle shows the full message when expanded; setAutoCancel removes the notification
     * once it is tapped.
     */
    private Notification.Builder buildNotificationBuilder(Context context,
                                                          PendingIntent contentIntent, String title, String message,
                                                          int smallNotificationIconResourceId) {
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(message);

        return new Notification.Builder(context)
                .setSmallIcon(smallNotificationIconResourceId)
                .setContentIntent(contentIntent).setAutoCancel(true)
                .setContentTitle(title).setContentText(message).setStyle(style);
    }

    /**
     * Remembers the percentage at which a data alert was raised for a campaign.
     */
    private static class HandledCampaign {
        private final int campaignId;
        private int notificationPercentage;

        public HandledCampaign(int campaignId) {
            this.campaignId = campaignId;
        }

        public int getCampaignId() {
            return campaignId;
        }

        private void setNotificationPercentage(int notificationPercentage) {
            this.notificationPercentage = notificationPercentage;
        }

        private int getNotificationPercentage() {
            return notificationPercentage;
        }
    }

    /**
     * Record of an offer, with every field kept as a string
     */
    static class OfferRecord {
        private String offerId;
        private String contentId;
        private String offerAppName;
        private String campaign;
        private String dataBytes;
        private String appUsed;

        /**
         * Stores each argument as its String.valueOf text; example: (12, -1, "", true, -1, false)
         * stores "12", "-1", "", "true", "-1", "false".
         */
        public OfferRecord(int offerId, int contentId, String offerAppName, boolean isCampaign, long dataBytes, boolean isAppUsed) {
            this.offerId = String.valueOf(offerId);
            this.contentId = String.valueOf(contentId);
            this.offerAppName = String.valueOf(offerAppName);
            this.campaign = String.valueOf(isCampaign);
            this.dataBytes = String.valueOf(dataBytes);
            this.appUsed = String.valueOf(isAppUsed);
        }

        /**
         * Defaults equal the texts the other constructor produces for -1, an empty name and false,
         * which keeps loaded records comparable with probe records.
         */
        public OfferRecord() {
            this.offerId = "-1";
            this.contentId ="-1";
            this.offerAppName = "";
            this.campaign = "false";
            this.dataBytes = "-1";
            this.appUsed = "false";
        }
        /**
         * Name matching ignores case; an unknown name returns an empty string.
         */
        public String getField(String fieldName) {
            String value = "";
            if (fieldName.equalsIgnoreCase("offerId")) value = offerId;
            else if (fieldName.equalsIgnoreCase("contentId")) value = contentId;
            else if (fieldName.equalsIgnoreCase("offerAppName")) value = offerAppName;
            else if (fieldName.equalsIgnoreCase("isCampaign")) value = campaign;
            else if (fieldName.equalsIgnoreCase("dataBytes")) value = dataBytes;
            else if (fieldName.equalsIgnoreCase("isAppUsed")) value = appUsed;
            return value;
        }

        /**
         * An unknown name changes nothing.
         */
        public void setField(String fieldName, String fieldValue) {
            if (fieldName.equalsIgnoreCase("offerId")) offerId = fieldValue;
            else if (fieldName.equalsIgnoreCase("contentId")) contentId = fieldValue;
            else if (fieldName.equalsIgnoreCase("offerAppName")) offerAppName = fieldValue;
            else if (fieldName.equalsIgnoreCase("isCampaign")) campaign = fieldValue;
            else if (fieldName.equalsIgnoreCase("dataBytes")) dataBytes = fieldValue;
            else if (fieldName.equalsIgnoreCase("isAppUsed")) appUsed = fieldValue;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = true;
            if (this == o) return true;
            if (o == null || !(o instanceof OfferRecord)) return false;
            OfferRecord offerRecord = (OfferRecord) o;
            isEqual = valuesEqual(contentId, offerRecord.contentId) 
            		&& valuesEqual(offerId, offerRecord.offerId)
                    && valuesEqual(dataBytes, offerRecord.dataBytes)
                    && valuesEqual(appUsed, offerRecord.appUsed)
                    && valuesEqual(campaign, offerRecord.campaign)
                    && valuesEqual(offerAppName, offerRecord.offerAppName);
            return isEqual;
        }

        /**
         * Two nulls are equal; a null against a non-null is not.
         */
        private boolean valuesEqual(String v1, String v2) {
            boolean isEqual = false;
            if (v1 == null && v2 == null) return true;
            else if (v1 != null) return v1.equals(v2);
            return isEqual;
        }

        /**
         * Parsed on each call; throws NumberFormatException if offerId is not numeric text, such
         * as an empty value loaded from storage.
         */
        public int getOfferId() { return Integer.valueOf(offerId);}

        public String getOfferAppName() {return offerAppName;}

        /**
         * Boolean.valueOf is true only for the text true in any case, so any other stored value
         * reads as false.
         */
        public boolean isCampaign() {return Boolean.valueOf(campaign);}

        public long getDataBytes() {return Long.valueOf(dataBytes);}

        public boolean isAppUsed() {return Boolean.valueOf(appUsed);}
    }
}
