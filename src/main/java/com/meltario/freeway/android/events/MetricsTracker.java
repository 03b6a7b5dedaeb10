package com.meltario.freeway.android.events;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds three event queues, one per DispatchMode. Each is a JSONObject that maps a destination
 * name to a JSONArray of event objects. Every change is mirrored into AppSettings. Only a queue's
 * Freeway array is uploaded, on a single background thread. This object is also the sender's
 * listener, so failed uploads come back here.
 */
class MetricsTracker implements EventDispatcher.EventListener{

    private AppSettings config;
    private Context context;

    /**
     * These queue objects are also the locks that guard them. UploadTask synchronizes on them
     * directly, which is why they are package-visible.
     */
    JSONObject wifiEvents = new JSONObject();
    JSONObject timerEvents = new JSONObject();
    JSONObject immediateEvents = new JSONObject();
    /**
     * With All, events for every destination are queued; otherwise only events for this
     * destination are kept.
     */
    private EventEnums.Destination target = EventEnums.Destination.All;
    private FreewayEventSender sender;

    // Constants
    static final String TAG = "MetricsTracker";
    /**
     * Used as the split length for profile string values in sendProfile.
     */
    private final int maxBatchSize = 110;
    /**
     * Split length for event property strings in sendEvent.
     */
    private final int maxMapValueLength = 40;
    /**
     * 1024 * 500 = 512000 bytes of UTF-8, the largest upload body allowed by isWithinSize and
     * splitBatch.
     */
    private final int maxPayloadSize =  1024 * 500;
    private ExecutorService executor;

    // Public constructor
    public MetricsTracker() {
        // One worker thread, so uploads run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Must run before the queue and upload methods: it sets config, which they all read, and
     * creates the sender.
     */
    public void init(AppSettings config, Context context, EventEnums.Destination target) {
        this.config = config;
        this.context = context;
        this.target = target;
        restoreQueues();
    }

    //EventListener
    @Override
    public void onEvent(EventEnums.DispatchMode type, String message, EventEnums.Destination evDestination) {
        // message is expected to be the failed batch as a JSON array string; anything else is
        // logged and dropped.
        handleUploadFailure(type, message, evDestination);
    }

    /**
     * Registering as listener here routes upload failures back to this tracker before any queue is
     * read.
     */
    private void restoreQueues() {
        sender = new FreewayEventSender(config);
        sender.setListener(this);

        String timedQueue = this.config.getString(AppSettings.ConfigKey.TIMER_BASED_EVENTS, true);
        String wifiQueue = this.config.getString(AppSettings.ConfigKey.WIFI_BASED_EVENTS, true);
        String liveQueue = this.config.getString(AppSettings.ConfigKey.IMMEDIATE_EVENTS, true);

        // A parse failure stops the restore at that point: queues already read keep their data,
        // and later ones stay empty.
        try{
            // Restore timer based events
            if (!TextUtils.isEmpty(timedQueue)) {
                // A stored value is either the older plain array or the current destination map.
                // The array form is kept under the Freeway destination.
                if (isJsonArray(timedQueue)) {
                    // It was saved in old format where events were stored in an array so parsing and building map
                    this.timerEvents = new JSONObject();
                    putEventArray(timedQueue, EventEnums.DispatchMode.TimerBasedEvents);
                } else {
                    // It was saved in new format where events were stored in a jsonObject map for organization
                    this.timerEvents = new JSONObject(timedQueue);
                }
            }
            // Restore wifi based events
            if (!TextUtils.isEmpty(wifiQueue)) {
                if (isJsonArray(wifiQueue)) {
                    // It was saved in old format where events were stored in an array so parsing and building map
                    this.wifiEvents = new JSONObject();
                    putEventArray(wifiQueue, EventEnums.DispatchMode.WifiBasedEvents);
                } else {
                    // It was saved in new format where events were stored in a jsonObject map for organization
                    this.wifiEvents = new JSONObject(wifiQueue);
                }
            }
            // Restore live based events
            if (!TextUtils.isEmpty(liveQueue)) {
                if (isJsonArray(liveQueue)) {
                    // It was saved in old format where events were stored in an array so parsing and building map
                    this.immediateEvents = new JSONObject();
                    putEventArray(liveQueue, EventEnums.DispatchMode.ImmediateEvents);
                } else {
                    // It was saved in new format where events were stored in a jsonObject map for organization
                    this.immediateEvents = new JSONObject(liveQueue);
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }

    }

    // To handle old format of events that were saved as json array, we store them under the Freeway destination.
    private void putEventArray(String eventData, EventEnums.DispatchMode destination) throws JSONException{
        JSONArray jsonArray = new JSONArray(eventData);
        // now to append freeway event jobs only to the appropriate map
        if (destination == EventEnums.DispatchMode.TimerBasedEvents){
            this.timerEvents.put(EventEnums.Destination.Freeway.toString(), jsonArray);
        } else if (destination == EventEnums.DispatchMode.WifiBasedEvents) {
            this.wifiEvents.put(EventEnums.Destination.Freeway.toString(), jsonArray);
        } else if (destination == EventEnums.DispatchMode.ImmediateEvents) {
            this.immediateEvents.put(EventEnums.Destination.Freeway.toString(), jsonArray);
        }
    }

    /**
     * Returns false for anything that isn't a JSON array, including a JSON object, so the caller
     * then parses it as a map. The stack trace printed in the map case is expected.
     */
    private boolean isJsonArray(String data) {
        try {
            new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Reset the event queue and its persisted copy
    void clearQueue(EventEnums.DispatchMode mode) {
        // Empties the queue object in place under its lock and removes the stored copy by writing null.
        // Any other mode changes nothing.
        switch (mode) {
            case ImmediateEvents:
                synchronized (this.immediateEvents) {
                    removeAllEntries(this.immediateEvents);
                    this.config.putString(AppSettings.ConfigKey.IMMEDIATE_EVENTS, null, true);
                }
                break;
            case TimerBasedEvents:
                synchronized (this.timerEvents) {
                    removeAllEntries(this.timerEvents);
                    this.config.putString(AppSettings.ConfigKey.TIMER_BASED_EVENTS, null, true);
                }
                break;
            case WifiBasedEvents:
                synchronized (this.wifiEvents) {
                    removeAllEntries(this.wifiEvents);
                    this.config.putString(AppSettings.ConfigKey.WIFI_BASED_EVENTS, null, true);
                }
                break;
        }
    }

    // Removes every key of the queue object, keeping the same object as its lock
    private void removeAllEntries(JSONObject queue) {
        JSONArray names = queue.names();
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length(); i++) {
            queue.remove(names.optString(i));
        }
    }

    /**
     * Handle upload response failure to ensure that no events are lost until a successful upload is completed
     */
    private void handleUploadFailure(EventEnums.DispatchMode eventType, String eventData, EventEnums.Destination destination) {
        Log.i(TAG, "Handle upload data failure");
        Log.i(TAG, "eventType => " + eventType + "\n eventData => " + eventData);
        JSONArray arrEvents = null;
        try {
            // Empty data, an empty array or data that doesn't parse is logged and not requeued.
            if (!TextUtils.isEmpty(eventData)) {
                arrEvents = new JSONArray(eventData);
                if (arrEvents != null && arrEvents.length() > 0) {
                    requeueEvents(eventType, arrEvents, destination);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failed events go to the front so they are sent before anything queued since. The persist
     * follows so a restart keeps them.
     */
    void requeueEvents(EventEnums.DispatchMode eventType, JSONArray arrEvents, EventEnums.Destination destination) throws JSONException {
        // Prepend the events to our queue and persist them until we have a successful upload
        prependEvents(eventType, arrEvents, destination);
        persistQueue(eventType);
    }

    /**
     * Writes the whole mode queue, all destinations, as one JSON string under its config key.
     */
    private void persistQueue(EventEnums.DispatchMode eventType) {
        // Persist in config based on type
        switch (eventType) {
            case ImmediateEvents:
                synchronized (this.immediateEvents) {
                    this.config.putString(AppSettings.ConfigKey.IMMEDIATE_EVENTS, this.immediateEvents.toString(), true);
                }
                break;
            case TimerBasedEvents:
                synchronized (this.timerEvents) {
                    this.config.putString(AppSettings.ConfigKey.TIMER_BASED_EVENTS, this.timerEvents.toString(), true);
                }
                break;
            case WifiBasedEvents:
                synchronized (this.wifiEvents) {
                    this.config.putString(AppSettings.ConfigKey.WIFI_BASED_EVENTS, this.wifiEvents.toString(), true);
                }
                break;
        }
    }

    /**
     * Every addition is written to settings at once, so a queued event survives a restart before
     * it is uploaded.
     */
    public void addEvent(EventEnums.DispatchMode eventType, JSONObject eventData, EventEnums.Destination destination) throws JSONException{
        appendEvent(eventType, eventData, destination);
        persistQueue(eventType);
    }

    /**
     * Private function to append the event to the appropriate queue based on eventType
     * @param eventType WifiBasedEvents, TimerBasedEvents, ImmediateEvents
     */
    private void appendEvent(EventEnums.DispatchMode eventType, JSONObject eventData, EventEnums.Destination destination) throws JSONException{

        // An event for another destination leaves the queue unchanged, but addEvent still persists
        // afterwards.
        if (this.target != EventEnums.Destination.All && destination != this.target) {
            // Don't add event for other destinations
            return;
        }

        // Append event based on type
        switch (eventType) {
            case ImmediateEvents:
                synchronized (this.immediateEvents) {
                    // The first event for a destination creates its array; later ones append in
                    // arrival order.
                    JSONArray arrEvents = this.immediateEvents.optJSONArray(destination.toString());
                    if (arrEvents == null) {
                        arrEvents = new JSONArray();
                        arrEvents.put(eventData);
                        this.immediateEvents.put(destination.toString(), arrEvents);
                    } else {
                        arrEvents.put(eventData);
                    }
                }
                break;
            case TimerBasedEvents:
                synchronized (this.timerEvents) {
                    JSONArray arrEvents = this.timerEvents.optJSONArray(destination.toString());
                    if (arrEvents == null){
                        arrEvents = new JSONArray();
                        arrEvents.put(eventData);
                        this.timerEvents.put(destination.toString(), arrEvents);
                    } else {
                        arrEvents.put(eventData);
                    }
                }
                break;
            case WifiBasedEvents:
                synchronized (this.wifiEvents) {
                    JSONArray arrEvents = this.wifiEvents.optJSONArray(destination.toString());
                    if (arrEvents == null) {
                        arrEvents = new JSONArray();
                        arrEvents.put(eventData);
                        this.wifiEvents.put(destination.toString(), arrEvents);
                    } else {
                        arrEvents.put(eventData);
                    }
                }
                break;
        }
    }


    // Appends all objects of the second array to the first one
    private JSONArray mergeArrays(JSONArray result, JSONArray other) throws JSONException {
        // A null on either side returns result unchanged. Every element of other must be a JSON
        // object, or getJSONObject throws.
        if (result != null && other != null) {
            for (int i = 0; i < other.length(); i++) {
                result.put(other.getJSONObject(i));
            }
        }
        return result;
    }

    /**
     * Prepend the events to the appropriate queue based on the eventType parameter
     * @param eventType
     * @param arrEvents JsonArray of events to add in this format [{"key1":"value"}, {"key2" : "value"}]
     */
    void prependEvents(EventEnums.DispatchMode eventType, JSONArray arrEvents, EventEnums.Destination destination) throws JSONException {
        // Same destination filter as appendEvent.
        if (this.target != EventEnums.Destination.All && destination != this.target) {
            // Don't add event for other destinations
            return;
        }

        // Prepend events based on type
        switch (eventType) {
            case ImmediateEvents:
                synchronized (this.immediateEvents) {
                    JSONArray oldArray = immediateEvents.optJSONArray(destination.toString());
                    if (oldArray != null) {
                        // arrEvents gets the older events appended after its own and becomes the
                        // stored array, so the caller's array is modified and now belongs to the
                        // queue. Example: requeued [a, b] and queued [c] give [a, b, c].
                        JSONArray newArray = mergeArrays(arrEvents, oldArray);
                        this.immediateEvents.put(destination.toString(), newArray);
                    } else {
                        this.immediateEvents.put(destination.toString(), arrEvents);
                    }
                }
                break;
            case TimerBasedEvents:
                synchronized (this.timerEvents) {
                    JSONArray oldArray = timerEvents.optJSONArray(destination.toString());
                    if (oldArray != null) {
                        JSONArray newArray = mergeArrays(arrEvents, oldArray);
                        this.timerEvents.put(destination.toString(), newArray);
                    } else {
                        this.timerEvents.put(destination.toString(), arrEvents);
                    }
                }
                break;
            case WifiBasedEvents:
                synchronized (this.wifiEvents) {
                    JSONArray oldArray = wifiEvents.optJSONArray(destination.toString());
                    if (oldArray != null) {
                        JSONArray newArray = mergeArrays(arrEvents, oldArray);
                        this.wifiEvents.put(destination.toString(), newArray);
                    } else {
                        this.wifiEvents.put(destination.toString(), arrEvents);
                    }
                }
                break;
        }


    }

    /**
     * Upload the user profile information to CleverTap
     * @param profileData Map<String, Object> containing key/value of user specific properties
     */
    public void sendProfile(final Map<String, Object> profileData) {
        if (profileData != null) {
            try {
                // Profile strings are split at maxBatchSize (110 characters); event strings are
                // split at maxMapValueLength.
                truncateValues(profileData, this.maxBatchSize);
                com.clevertap.android.sdk.CleverTapAPI cleverTap = com.clevertap.android.sdk.CleverTapAPI.getInstance(context);
                cleverTap.profile.push(profileData);
            } catch (com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException e) {
                e.printStackTrace();
            } catch (com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Upload the user profile information to CleverTap
     * @param jsonProfile JSON Object containing key/value of user specific properties
     */
    public void sendJsonProfile(final JSONObject jsonProfile) {
        // Unlike sendProfile, the values are sent without splitting.
        if (jsonProfile != null) {
            try {
                com.clevertap.android.sdk.CleverTapAPI cleverTap = com.clevertap.android.sdk.CleverTapAPI.getInstance(context);
                cleverTap.profile.push(jsonProfile);
            } catch (com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException e) {
                e.printStackTrace();
            } catch (com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Upload the event information to CleverTap
     * @param eventProperties Map<String, Object> containing key/value of event details
     */
    public void sendEvent(final Map<String, Object> eventProperties, final String eventName) {
        // A null map or an empty name sends nothing. The properties map is changed in place by the
        // split.
        if (eventProperties != null && !TextUtils.isEmpty(eventName)) {
            try {
                truncateValues(eventProperties, this.maxMapValueLength);
                com.clevertap.android.sdk.CleverTapAPI cleverTap = com.clevertap.android.sdk.CleverTapAPI.getInstance(context);
                cleverTap.event.push(eventName, eventProperties);
            } catch (com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException e) {
                e.printStackTrace();
            } catch (com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied e) {
                e.printStackTrace();
            }
        }
    }

    // Splits string values longer than sizeToSplitAt into several numbered keys
    private void truncateValues(Map<String, Object> map, int sizeToSplitAt) {

        // Extra pieces go into a separate map because entries can't be added to the caller's map
        // while it is being iterated.
        Map<String, Object> additionalItems = null;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object obj = entry.getValue();
            // Only String values are split; numbers, booleans and other objects pass through
            // unchanged.
            if (obj != null) {
                if (obj instanceof String) {
                    String key = entry.getKey();
                    String val = String.valueOf(entry.getValue());
                    if (val.length() > sizeToSplitAt) {
                        if (additionalItems == null) {
                            additionalItems = new LinkedHashMap<String, Object>();
                        }
                        splitValue(additionalItems, val, key, sizeToSplitAt);
                    }
                }
            }

        }
        if (additionalItems != null) {
            for (Map.Entry entry : additionalItems.entrySet()) {
                String key = (String) entry.getKey();
                // The first piece replaces the original value under the original key. A numbered
                // key that already exists is overwritten. Example: "city" with 95 characters and
                // size 40 becomes "city" (40), "city1" (40), "city2" (15).
                if (map.containsKey(key)) {
                    map.remove(entry.getKey());
                }
                map.put(key, entry.getValue());
            }
        }
    }

    private void splitValue(Map<String, Object> map, String val, String key, int size) {
        // "." does not match line terminators, so they are left out and each one ends a piece.
        Pattern pattern = Pattern.compile(".{1," + size + "}");
        final Matcher matcher = pattern.matcher(val);
        int count = 0;
        if (matcher != null) {
            while (matcher.find()) {
                // The first piece keeps the bare key; later pieces get 1, 2, ... appended.
                String groupKey = count == 0 ? key : key + String.valueOf(count);
                map.put(groupKey, val.substring(matcher.start(), matcher.end()));
                count ++;
            }
        }
    }

    /**
     * Uploads the queued Freeway events of the given type on the background executor
     * @param eventType Types of dispatch for those events
     */
    public void scheduleUpload(EventEnums.DispatchMode eventType) {
        // Returns at once; the queue is read and cleared on the executor thread.
        executor.submit(new UploadTask(this, eventType));
    }

    /*
      Perform upload of this batch
     */
    void uploadBatch(String eventData, JSONArray events, EventEnums.DispatchMode dispatchMode)
            throws JSONException {
        // Body is the token key with its value plus "events". eventData is the same array as a
        // string, the form handleUploadFailure parses.
        JSONObject mainJson = new JSONObject();

        // The token is included only when a non-empty one is stored.
        if (!TextUtils.isEmpty(this.config.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true))) {
            mainJson.put(EventTracker.EventKey.token.toString(), this.config.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true));
        }
        mainJson.put("events", events);
        Logger.debug(TAG, "Freeway Events json to upload: " + mainJson);

        // Upload these events
        sender.send(mainJson.toString(), dispatchMode, eventData);
    }

    /*
      Check if this json body is within the allowed upload size
     */
    @SuppressWarnings("WeakerAccess")
    boolean isWithinSize(String eventData) {
        // Measures UTF-8 bytes, not characters, since multibyte text is larger in the body.
        return Utils.getUtf8ByteLength(eventData) <= maxPayloadSize;
    }

    private boolean isSizeAllowed(int size) {
        return size <= maxPayloadSize;
    }

    /*
      Split up a large json array of events into a batch within the allowed size and the remaining events
     */
    @SuppressWarnings("WeakerAccess")
    JSONArray[] splitBatch(JSONArray arrEvents) throws JSONException {
        // Returns [batch, remainder]. Sizes are summed per event, without the brackets and commas
        // that join them. Events must be JSON objects.
        JSONArray[] split = new JSONArray[2];

        JSONArray subArray = new JSONArray();
        JSONArray reQueueArray = new JSONArray();
        int index = 0;
        int count = 0;
        for (int i = 0; i < arrEvents.length(); i++) {
            int size = Utils.getUtf8ByteLength(arrEvents.getJSONObject(i).toString());
            // Found the next set range to split on
            if (!isSizeAllowed(count + size)) {
                index = i;
                break;
            }
            index = i;
            count = count + size;
            subArray.put(arrEvents.getJSONObject(index));
        }

        // Get all remaining items to fill the remaining array (none when every event fit)
        for (int i = subArray.length(); i < arrEvents.length(); i++) {
            reQueueArray.put(arrEvents.get(i));
        }

        split[0] = subArray;
        split[1] = reQueueArray;
        return split;
    }

}
