package com.meltario.vpn.usage.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.vpn.base.VpnConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts bytes per session on its own worker thread and reports to listeners on the main thread.
 * The listener list and consumed map are static, so every instance shares them.
 */
public class UsageTracker
        implements ServiceLocator.ServiceModule {

    static final String TAG = UsageTracker.class.getSimpleName();
    static List<UsageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A put replaces the entry for its key, so each key holds only its latest total.
     */
    static Map<Integer, ConsumedData> consumedDataMap = new ConcurrentHashMap<>();

    /**
     * Static, and reassigned by the static helpers. UsageStore.getInstance returns the same
     * instance once one exists, so every assignment points at the same store.
     */
    private static UsageStore usageStore;

    enum EventType {
        UPDATE_USAGE,
        TIME_USAGE,
        SHUTDOWN
    }

    /**
     * Cached values(). A message's what is an ordinal, and this array turns it back into the enum.
     */
    static EventType[] EVENT_TYPES = EventType.values();

    private Context context;
    /**
     * Defines the worker thread and it's message queue.
     */
    HandlerThread workerThread;
    /**
     * Handler for worker thread
     */
    Handler workerHandler;
    /**
     * Handler for UI while sending response.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper(), new UiMessageCallback(this));

    static class UsageMessage {
        final int uid;
        final long bytesAccumulated;

        private UsageMessage(int uid, long bytesAccumulated) {
            this.uid = uid;
            this.bytesAccumulated = bytesAccumulated;
        }
    }

    /**
     * Delay before the consumed map is pushed: 60 * 1000 = 60000 ms, one minute.
     */
    private final long sendDelayMs = 60 * 1000;

    /**
     * Different types of messages which can be sent from Handler.
     */
    enum MessageType {
        SEND_UPDATED_CONSUMED_DATA,
        SEND_DATA_EXHAUSTED_INTENT
    }

    /**
     * Reference to all message types as array.
     */
    MessageType[] messageTypes = MessageType.values();

    /**
     * Callback used by {@link #workerHandler} to handle message on worker thread.
     */
    private Handler.Callback workerCallback = new WorkerMessageCallback(this);

    /**
     * Starts the worker thread at once. It runs until a SHUTDOWN message is handled.
     */
    public UsageTracker(Context context) {
        this.context = context;
        usageStore = UsageStore.getInstance(this.context);
        // Worker thread to handle usage counter changes
        workerThread = new HandlerThread(UsageTracker.class.getSimpleName());
        workerThread.start();
        // Bound to the worker looper, so updateUsage calls run one at a time in arrival order.
        workerHandler = new Handler(workerThread.getLooper(), workerCallback);
    }

    @Override
    public void initialize() {
    }

    /**
     * Send message to worker thread to update usage info.
     */
    public void reportUsage(int uid, long bytesAccumulated) {
        Logger.log(TAG , "handleDataLimit :: Uid = " + uid + ", " +
                "bytesAccumulated = " + bytesAccumulated);
        // The ordinal is the message code, which WorkerMessageCallback decodes through
        // EVENT_TYPES.
        Message msg = workerHandler.obtainMessage(EventType.UPDATE_USAGE.ordinal());
        msg.obj = new UsageMessage(uid, bytesAccumulated);
        msg.sendToTarget();
    }

    /**
     * Handle updating usage stats on worker thread. Send msg from ui handler if limit has exceeded.
     */
    final void updateUsage(int uid, long bytesAccumulated) {

        boolean isExhaust = false;

        // When no session matches, these defaults stay, and campaignId -1 with amount 0 is still
        // written into consumedDataMap below.
        int contentId = -1;
        String sessionId = null;
        long amtDataUsage = 0;
        UsageEvent.ExhaustionType exhaustionType = UsageEvent.ExhaustionType.TIME;
        int campaignId = -1;

        Map<String, UsageSession> profiles = VpnConfig.getProfiles();
        if (profiles != null) {

            Map<Integer, Integer> contentIdByUid = VpnConfig.getContentIdByUid();
            Map<Integer, String> packageByUid = VpnConfig.getPackageByUid();
            // uid must be a key of contentIdByUid. Its value is used as the content id, and
            // packageByUid's value for uid as the session key.
            if (packageByUid != null && contentIdByUid != null && contentIdByUid.containsKey(uid)) {

                // Set the content Id
                contentId = contentIdByUid.get(uid);

                // Set the session Id
                sessionId = packageByUid.get(uid);

                if (profiles != null) {

                    Iterator<Map.Entry<String, UsageSession>> iter = profiles.entrySet().iterator();

                    while (iter.hasNext()) {

                        Map.Entry<String, UsageSession> entry = iter.next();

                        int contentIdFind = entry.getValue().getUid();
                        if (contentIdFind != contentIdByUid.get(uid)) {
                            continue;
                        }

                        // Set the campaignId
                        if (VpnConfig.getCampaignIdByContentId() != null &&
                                VpnConfig.getCampaignIdByContentId().containsKey(contentId)) {
                            campaignId = (int)VpnConfig.getCampaignIdByContentId().get(contentId);
                        }

                        Logger.log(TAG, "notifyUsageUpdate :: uid = " + uid);
                        Logger.log(TAG, "notifyUsageUpdate :: bytesAccumulated = " + bytesAccumulated);
                        Logger.log(TAG, "notifyUsageUpdate :: contentId = " + contentId);
                        Logger.log(TAG, "notifyUsageUpdate :: campaignId = " + campaignId);

                        // Get the data present in preference.
                        String dataKey = "UsageData.Data.Remaining.ContentId." +
                                entry.getValue().getContentId();
                        long dataInPref = usageStore.getLong(dataKey);
                        Logger.log(TAG, "notifyUsageUpdate :: dataInPref = " + dataInPref);

                        // If time has exhausted then notify immediately
                        long currentTime = VpnConfig.getLastActivity();
                        Logger.log(TAG, "notifyUsageUpdate :: currentTime = " + currentTime);
                        long endTime = entry.getValue().getEndTime();
                        Logger.log(TAG, "notifyUsageUpdate :: endTime = " + endTime);
                        if (endTime != -1 && currentTime >= endTime) {
                            Logger.log(TAG, "notifyUsageUpdate :: currentTimeExceeds. Notifying");
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException on the map returned by getProfiles.
                            iter.remove(); // remove session entry
                            isExhaust = true;
                            exhaustionType = UsageEvent.ExhaustionType.TIME;
                            amtDataUsage = dataInPref;
                            break;
                        }

                        // If data has exhausted notify immediately
                        long dataLimit = entry.getValue().getDataLimit();
                        Logger.log(TAG, "notifyUsageUpdate :: data Limit = " + dataLimit);
                        long dataUsed = dataInPref + bytesAccumulated;
                        Logger.log(TAG, "notifyUsageUpdate :: total dataUsed = " + dataUsed);
                        // Example: a stored 900000 plus a reported 150000 gives 1050000, which
                        // reaches a 1000000 limit.
                        if (dataUsed >= dataLimit && dataLimit != -1) {
                            Logger.log(TAG, "notifyUsageUpdate :: data Limit exceeded. Notifying");
                            isExhaust = true;
                            exhaustionType = UsageEvent.ExhaustionType.DATA;
                            iter.remove(); // remove session entry
                        }
                        // Once the limit is exceeded the limit itself is stored, else the new total.
                        amtDataUsage = isExhaust ? dataLimit : dataUsed;
                        // Update the value in preference.
                        usageStore.putLong(dataKey, amtDataUsage);
                        // Sent only for a known session and content id and a positive byte count.
                        // The session id is passed as pkgName.
                        if (sessionId != null && contentId != -1) {
                            if (bytesAccumulated > 0 && listeners != null && listeners.size() > 0) {
                                for (UsageListener listener : listeners) {
                                    listener.onUsageUpdate(sessionId, contentId, bytesAccumulated);
                                }
                            }
                        }
                        // Only the first matching session is handled.
                        break;
                    }
                }
            }

            // Exhaustion is delivered on the main thread through uiHandler.
            if (isExhaust) {
                removeSession(sessionId);
                // Notify the user.
                Message msg = uiHandler.obtainMessage(MessageType.SEND_DATA_EXHAUSTED_INTENT
                        .ordinal());
                msg.obj = new UsageEvent(uid, contentId, campaignId, exhaustionType);
                msg.sendToTarget();
            }
            else {
                // Without exhaustion, every session is still swept for an expired end time.
                notifyTimeExpired();
            }

            // Managing the data Map.
            ConsumedData data = new ConsumedData(campaignId, amtDataUsage);
            if (consumedDataMap != null) {
                consumedDataMap.put(campaignId, data);
            }

            // Send the Updated Data Map.
            Message msg = uiHandler.obtainMessage(MessageType.SEND_UPDATED_CONSUMED_DATA
                    .ordinal());
            // A push is queued on every report and earlier ones are not removed. A burst of
            // reports therefore gives one map push per report, each about a minute later.
            uiHandler.sendMessageDelayed(msg, sendDelayMs);
        }
    }

    /**
     * Remove the usage session by its key.
     */
    private void removeSession(String sessionId) {
        Map<String, UsageSession> profiles = VpnConfig.getProfiles();
        if (profiles != null && sessionId != null) {
            profiles.remove(sessionId);
        }
    }

    /**
     * Notifies the user if time expired.
     */
    protected void notifyTimeExpired() {
        Map<String, UsageSession> profiles = VpnConfig.getProfiles();
        if (profiles != null) {
            Iterator<Map.Entry<String, UsageSession>> iter = profiles.entrySet().iterator();
            UsageEvent.ExhaustionType exhaustionType = UsageEvent.ExhaustionType.TIME;
            while (iter.hasNext()) {
                Map.Entry<String, UsageSession> entry = iter.next();

                // If time has exhausted then notify immediately
                long currentTime = VpnConfig.getLastActivity();
                Logger.log(TAG, "notifyUsageUpdate :: currentTime = " + currentTime);
                long endTime = entry.getValue().getEndTime();
                Logger.log(TAG, "notifyUsageUpdate :: endTime = " + endTime);
                if (endTime != -1 && currentTime >= endTime) {
                    iter.remove(); // remove session entry
                    // Notify the user.
                    Message msg = uiHandler.obtainMessage(MessageType.SEND_DATA_EXHAUSTED_INTENT
                            .ordinal());
                    msg.obj = new UsageEvent(0, entry.getValue().getUid(),
                            entry.getValue().getContentId(), exhaustionType);
                    msg.sendToTarget();
                    Logger.log(TAG, "notifyUsageUpdate :: currentTimeExceeds. Notifying");
                }
            }
        }
    }

    /**
     * Add listener to get updates
     */
    public static void addListener(UsageListener l) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }

        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Clear the data usage stored in shared preference.
     */
    public static void clearUsageData(Context context) {
        usageStore = UsageStore.getInstance(context);
        usageStore.clear();
        consumedDataMap.clear();
    }

    /**
     * Return the data consumed. It can used externally to get the latest info.
     */
    public static long getUsedData(Context context, int contentId) {
        usageStore = UsageStore.getInstance(context);
        String dataKey = "UsageData.Data.Remaining.ContentId." + contentId;
        long dataUsed = usageStore.getLong(dataKey);
        return dataUsed;
    }

    /**
     * Update the data for a contents.
     */
    public static long updateUsedData(Context context, int contentId, long data) {
        usageStore = UsageStore.getInstance(context);
        String dataKey = "UsageData.Data.Remaining.ContentId." + contentId;
        long dataUsed = usageStore.getLong(dataKey);
        if (data > dataUsed) {
            usageStore.putLong(dataKey, data);
            if (consumedDataMap != null) {
                // Here the entry is keyed and tagged by contentId, while updateUsage uses
                // campaignId.
                consumedDataMap.put(contentId, new ConsumedData(contentId, data));
            }
        }
        return usageStore.getLong(dataKey);
    }
}
