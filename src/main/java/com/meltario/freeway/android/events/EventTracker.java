/*
 * Builds analytics events from an event type plus optional caller attributes and hands them to a
 * MetricsTracker in two forms: a JSON object queued under a dispatch mode, and a plain attribute
 * map sent with the event name. A caller can ask for either form or both. initialize must run
 * first, because it sets the context, settings and sender, takes a snapshot of the network type
 * and initialises the sender for all destinations. trackEvent fills the map through
 * populateEventData, turns it into JSON, strips reserved keys for the map path, and may then
 * schedule an upload. sendIfIntervalElapsed and resetTimer share lastEventTime to limit
 * interval-driven uploads to one per 30 seconds.
 */
package com.meltario.freeway.android.events;

import android.content.Context;
import android.text.TextUtils;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.util.ReferralModels;
import com.meltario.freeway.android.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker implements ServiceLocator.ServiceModule {
    /**
     * Settings store read for the user id, auth token, country code and phone number; it is null
     * until initialize runs.
     */
    private AppSettings appSettings;
    private Context appContext;
    /**
     * Network type captured at initialize and at refreshConnection only. Every event is stamped
     * with this snapshot, so it can be stale until refreshConnection is called.
     */
    private ReferralModels.NetworkType connectionType;
    /**
     * Sender that receives every event. It stays null until initialize, so track calls made before
     * then fail, while sendMap and sendJson quietly do nothing.
     */
    private MetricsTracker eventSender;
    /**
     * Wall-clock millis of the last interval-driven upload; 0 means none has been recorded, so the
     * next check sends at once.
     */
    private long lastEventTime=0L;
    /**
     * Minimum gap between interval-driven uploads, 30000 ms or 30 seconds.
     */
    private final long sendIntervalMillis=30000L;


    /**
     * Order matters: the context and settings must be assigned before dispatch, because dispatch
     * passes them to the new sender's init.
     */
    @Override
    public void initialize() {
        appContext = com.core.lib.app.ContextProvider.getContext();
        appSettings = ServiceLocator.get(AppSettings.class);
        eventSender=new MetricsTracker();
        connectionType= Utils.getNetworkType();
        dispatch(EventEnums.Destination.All);
    }
    /**
     * Re-reads the network type so that events tracked afterwards carry the current value in their
     * connection attribute.
     */
    public void refreshConnection(){
        connectionType= Utils.getNetworkType();
    }
    /**
     * Re-initialises the existing sender with the stored settings and context for the given
     * destination; initialize calls it with All.
     */
    public void dispatch(EventEnums.Destination destination){

        eventSender.init(appSettings,appContext,destination);
    }
    /**
     * Forwards the mode straight to the sender, so a caller can force an upload of any mode's
     * queue regardless of the timer.
     */
    public void scheduleUpload(EventEnums.DispatchMode dispatchMode){
        eventSender.scheduleUpload(dispatchMode);
    }
    /**
     * Convenience overload that routes to every destination. Note that the caller's map is filled
     * and stripped in place, not copied.
     */
    public void track(EventType eventType, Map<String, Object> eventMap){
        trackEvent(eventType,eventMap,EventEnums.Destination.All);
    }
    /**
     * Passes a null map, so populateEventData creates a fresh HashMap holding only the generated
     * attributes.
     */
    public void track(EventType eventType){
        trackEvent(eventType,null, EventEnums.Destination.All);
    }
    /**
     * The null check makes profile sends before initialize a silent no-op rather than an
     * exception.
     */
    public void sendMap(Map<String,Object> profile){
        if(eventSender!=null){
            eventSender.sendProfile(profile);
        }
    }
    public void sendJson(JSONObject profile){
        if(eventSender!=null){
            eventSender.sendJsonProfile(profile);
        }
    }

    /**
     * Only JSONException from buildJson is caught here; any other runtime error from the sender
     * propagates to the caller. The JSON is built before removeReservedKeys runs, so the Freeway
     * copy keeps event, eventName and deviceInfo while the map sent by sendEvent has lost them.
     */
    public void trackEvent(EventType eventType, Map<String, Object> eventMap, EventEnums.Destination destination) {
        try {

            EventPayload eventPayload = new EventPayload();
            eventPayload.attributes = eventMap;
            // Mutates the payload: it fills attributes and sets type. If it fails part-way, its
            // own catch swallows the error, leaving type null and the attributes partly filled,
            // and the event is still sent below.
            populateEventData(eventType, eventPayload);
            JSONObject payloadObject = buildJson(eventPayload.attributes);
            Logger.log("", "" + eventType);
            // Freeway skips key removal and only queues the JSON. CleverTap only sends the
            // stripped map, with the enum constant name as the event name. All does both, with the
            // map sent first.
            switch (destination) {
                case Freeway:
                    eventSender.addEvent(eventPayload.type, payloadObject, EventEnums.Destination.Freeway);
                    break;
                case CleverTap:
                    removeReservedKeys(eventPayload.attributes);
                    eventSender.sendEvent(eventPayload.attributes, eventType.toString());
                    break;
                case All:
                    removeReservedKeys(eventPayload.attributes);
                    eventSender.sendEvent(eventPayload.attributes, eventType.toString());
                    eventSender.addEvent(eventPayload.type, payloadObject, EventEnums.Destination.Freeway);
                    break;
            }
            // populateEventData always ends by setting ImmediateEvents, so in practice this
            // depends on the stored auth token being empty. It is false only when
            // populateEventData threw before that assignment and left type null.
            if (eventPayload.type == EventEnums.DispatchMode.ImmediateEvents &&
                    TextUtils.isEmpty(appSettings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true))) {
                eventSender.scheduleUpload(eventPayload.type);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Strips the event, eventName and deviceInfo keys. Because the map is the caller's own object,
     * the caller sees them removed afterwards. The map is never null here, since populateEventData
     * replaces null with a new HashMap.
     */
    private void removeReservedKeys(Map<String, Object> attributes) {
        if (attributes.containsKey(EventKey.event.toString())) {
            attributes.remove(EventKey.event.toString());
        }
        if (attributes.containsKey(EventKey.eventName.toString())) {
            attributes.remove(EventKey.eventName.toString());
        }

        if (attributes.containsKey(EventKey.deviceInfo.toString())) {
            attributes.remove(EventKey.deviceInfo.toString());
        }
    }

    /**
     * Copies each entry into a new JSONObject, turning null values into empty strings, because
     * Android's JSONObject.put removes the key when given null. For example, {userId=null} becomes
     * {"userId":""}. A value that put rejects throws JSONException, which drops the whole event in
     * trackEvent.
     */
    private JSONObject buildJson(Map<String, Object> attributes) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (attributes != null && attributes.size() > 0) {
            for (String key : attributes.keySet()) {
                Object value = attributes.get(key);
                if (value == null) {
                    value = "";
                }
                jsonObject.put(key, value);
            }
        }
        return jsonObject;
    }

    /**
     * Carries one event between trackEvent and populateEventData. attributes may be the caller's
     * map or a new one, and type selects the sender queue.
     */
    class EventPayload {
        Map<String, Object> attributes;
        EventEnums.DispatchMode type;
    }

    /**
     * Adds the generated attributes for each known event type into the payload map, overwriting
     * any caller value under the same key. Types with no case, such as FREEWAY_TUNNEL_ON, get no
     * event, eventName or timestamp keys, only the caller's entries plus connection.
     */
    private void populateEventData(EventType eventType, EventPayload eventPayload) {
        try {

            if (eventPayload.attributes == null) {
                eventPayload.attributes = new HashMap<>();
            }

            EventEnums.DispatchMode type = EventEnums.DispatchMode.TimerBasedEvents;

            String userId;
            // Read once per event. An empty or null id is written as an empty string, so the
            // userId key is always present as a String for the types that include it.
            userId = appSettings.getString(AppSettings.ConfigKey.APP_USER_ID, true);
            switch (eventType) {
                case FREEWAY_INSTALL:
                    // The event key holds the numeric code and eventName holds the enum constant
                    // name. For FREEWAY_INSTALL that gives event=0, eventName="FREEWAY_INSTALL".
                    eventPayload.attributes.put(EventKey.event.toString(), EventType.FREEWAY_INSTALL.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), EventType.FREEWAY_INSTALL.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.secretDeviceId.toString(), com.core.lib.util.DeviceIdentifier.getSecretId(appContext));
                    eventPayload.attributes.put(EventKey.deviceInfo.toString(), Utils.getDeviceBuildInfo());
                    eventPayload.attributes.put(EventKey.appVersion.toString(), Utils.getAppVersionName(appContext));
                    type = EventEnums.DispatchMode.ImmediateEvents;
                    break;
                case FREEWAY_REGISTER:
                    eventPayload.attributes.put(EventKey.event.toString(), EventType.FREEWAY_REGISTER.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), EventType.FREEWAY_REGISTER.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.secretDeviceId.toString(), com.core.lib.util.DeviceIdentifier.getSecretId(appContext));
                    // Built as the plus_symbol string resource, then the stored country code, a
                    // space, and the stored phone number.
                    eventPayload.attributes.put(EventKey.userPhoneNumber.toString(), Utils.getStringResource(R.string.plus_symbol) + appSettings.getString(AppSettings.ConfigKey.COUNTRY_CODE, true) + " " + appSettings.getString(AppSettings.ConfigKey.PHONE_NUMBER, true));
                    eventPayload.attributes.put(EventKey.deviceInfo.toString(), Utils.getDeviceBuildInfo());
                    eventPayload.attributes.put(EventKey.appVersion.toString(), Utils.getAppVersionName(appContext));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.ImmediateEvents;
                    break;
                case FREEWAY_LAUNCH:
                    eventPayload.attributes.put(EventKey.event.toString(), EventType.FREEWAY_LAUNCH.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), EventType.FREEWAY_LAUNCH.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.secretDeviceId.toString(), com.core.lib.util.DeviceIdentifier.getSecretId(appContext));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.TimerBasedEvents;
                    break;
                // Grouped cases share one body, so they take the code and name from eventType
                // itself rather than naming a single constant.
                case FREEWAY_TUNNEL:
                case FREEWAY_TUNNEL_SWITCH:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.WifiBasedEvents;
                    break;
                case FREEWAY_SESSION_TIME:
                    eventPayload.attributes.put(EventKey.event.toString(), EventType.FREEWAY_SESSION_TIME.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), EventType.FREEWAY_SESSION_TIME.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.WifiBasedEvents;
                    break;
                case CAMPAIGN_DETAIL:
                case CAMPAIGN_CLAIM:
                case CAMPAIGN_AVAILABLE_NOTIFICATION:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.WifiBasedEvents;
                    break;
                case APP_USAGE:
                    eventPayload.attributes.put(EventKey.event.toString(), EventType.APP_USAGE.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), EventType.APP_USAGE.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.WifiBasedEvents;
                    break;
                case APP_SESSION_TIME:
                    eventPayload.attributes.put(EventKey.event.toString(), EventType.APP_SESSION_TIME.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), EventType.APP_SESSION_TIME.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.WifiBasedEvents;
                    break;
                case APP_LAUNCH_FROM_WITHIN_APP:
                case APP_LAUNCH_FROM_EXTERNAL:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.WifiBasedEvents;
                    break;
                case APP_INSTALL:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.TimerBasedEvents;
                    break;
                case INSTALLED_APP_LIST:
                    eventPayload.attributes.put(EventKey.event.toString(), EventType.INSTALLED_APP_LIST.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.WifiBasedEvents;
                    break;
                case APP_DELETED:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.WifiBasedEvents;
                    break;
                case ALL_APP_USAGE:
                    eventPayload.attributes.put(EventKey.event.toString(), EventType.ALL_APP_USAGE.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.WifiBasedEvents;
                    break;

                // This group adds the most device detail: the secret device id, build info, app
                // version, advertising id and IMEI.
                case PREREGISTER_SCREEN:
                case ENTERED_PIN:
                case FREEWAY_APP_UNINSTALL:
                case USE_DETECTED_PHONE_NUMBER:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.secretDeviceId.toString(), com.core.lib.util.DeviceIdentifier.getSecretId(appContext));
                    eventPayload.attributes.put(EventKey.deviceInfo.toString(), Utils.getDeviceBuildInfo());
                    eventPayload.attributes.put(EventKey.appVersion.toString(), Utils.getAppVersionName(appContext));
                    // The cached advertising id is read twice; null becomes an empty string so the
                    // key is always set.
                    eventPayload.attributes.put(EventKey.advertiserId.toString(), Utils.getCachedAdvertisingId() != null ? Utils.getCachedAdvertisingId() : "");
                    String imei = Utils.getDeviceId(appContext);
                    // A missing or empty device id is stored as an empty string rather than being
                    // left out.
                    eventPayload.attributes.put(EventKey.imei.toString(), TextUtils.isEmpty(imei) ? "" : imei);
                    type = EventEnums.DispatchMode.ImmediateEvents;
                    break;
                case SHOW_HOME_SCREEN_FIRST_TIME:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.TimerBasedEvents;
                    break;
                case REWARD_USE_COMPLETION_SENT:
                case NO_OFFERS_AT_THIS_TIME_MSG:
                case TURN_OFF_WIFI_TO_DETECT_OPERATOR:
                case SUPPORTED_OPERATOR_DETECTION:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.TimerBasedEvents;
                    break;
                case RATING_PROMPT:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.TimerBasedEvents;
                    break;
                case REWARD_INSTALL_BUTTON_CLICK:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.ImmediateEvents;
                    break;
                case TOPUP_ATTEMPT:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.ImmediateEvents;
                    break;
                case TOPUP_SUCCESS:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), !TextUtils.isEmpty(userId) ? userId : "");
                    type = EventEnums.DispatchMode.ImmediateEvents;
                case CREDITS_EARNED:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), !TextUtils.isEmpty(userId) ? userId : "");
                    type = EventEnums.DispatchMode.ImmediateEvents;
                case SHARE_REFERAL_LINK:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), !TextUtils.isEmpty(userId) ? userId : "");
                    type = EventEnums.DispatchMode.ImmediateEvents;
                case REGISTER_REFERAL_PROGRAM:
                    eventPayload.attributes.put(EventKey.event.toString(), eventType.getCode());
                    eventPayload.attributes.put(EventKey.eventName.toString(), eventType.toString());
                    eventPayload.attributes.put(EventKey.timestamp.toString(), com.meltario.freeway.android.util.TimeConverter.getCurrentTimeUtc("", false));
                    eventPayload.attributes.put(EventKey.userId.toString(), TextUtils.isEmpty(userId) ? "" : userId);
                    type = EventEnums.DispatchMode.ImmediateEvents;
                    break;
            }
            if (eventType != null) {
                // Stamps the snapshot from initialize or refreshConnection, not a fresh network
                // reading. A null snapshot throws here, is caught below, and leaves the payload
                // type unset.
                eventPayload.attributes.put(EventKey.connection.toString(), connectionType.toString());
            }
            // The per-event dispatch modes above are not applied; every event is queued for immediate sending.
            eventPayload.type = EventEnums.DispatchMode.ImmediateEvents;
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Attribute key names. Each key is used through toString, which for an enum is the constant
     * name, so the map keys are exactly these spellings, such as userId or on_or_off.
     */
    public enum EventKey {
        event,
        eventName,
        secretDeviceId,
        advertiserId,
        deviceInfo,
        referer,
        timestamp,
        token, userPhoneNumber, campaignId,
        appId,
        packageName,
        duration, wwanUsage,
        wifiUsage,
        appVersion, userId,
        totalBalance, amount,
        totalDurationInSecs,
        totalUsageInBytes,
        successful,
        screenName,
        automatic, installDuration,
        location,
        on_or_off,
        proceedYesOrNo,
        connection, mcc, mnc,
        operatorName, supported, isNewUser,
        via, type, totalAmount, isRunningInParallelSpace,
        imei, isRootDevice, isTrafficStatsApiWorking,
        sessionUsage
    }

    /**
     * Event kinds with numeric wire codes. The codes cover 0 to 56, each used exactly once, but
     * declaration order differs from code order, so ordinal() is not the code. For example,
     * CAMPAIGN_CLAIM has ordinal 4 and code 17.
     */
    public enum EventType {
        FREEWAY_INSTALL(0),
        FREEWAY_REGISTER(1),
        FREEWAY_LAUNCH(2),
        FREEWAY_SESSION_TIME(9),
        CAMPAIGN_CLAIM(17),
        CAMPAIGN_AVAILABLE_NOTIFICATION(18),
        APP_USAGE(19),
        APP_SESSION_TIME(20),
        APP_LAUNCH_FROM_WITHIN_APP(21),
        APP_LAUNCH_FROM_EXTERNAL(22),
        APP_INSTALL(23),
        APP_DELETED(25),
        SHOW_HOME_SCREEN_FIRST_TIME(33),
        REWARD_INSTALL_BUTTON_CLICK(36),
        TOPUP_SUCCESS(39),
        REWARD_USE_COMPLETION_SENT(42),
        USE_DETECTED_PHONE_NUMBER(43),
        RATING_PROMPT(44),
        NO_OFFERS_AT_THIS_TIME_MSG(45),
        TURN_OFF_WIFI_TO_DETECT_OPERATOR(46),
        SUPPORTED_OPERATOR_DETECTION(47),
        FREEWAY_TUNNEL(48),
        FREEWAY_TUNNEL_SWITCH(49),
        CAMPAIGN_DETAIL(50),
        ENTERED_PIN(51),
        TOPUP_ATTEMPT(52),
        PREREGISTER_SCREEN(53),
        CREDITS_EARNED(54),
        SHARE_REFERAL_LINK(55),
        REGISTER_REFERAL_PROGRAM(56),


        FREEWAY_TUNNEL_AUTO_TURN_ON_ENABLED(7),
        FREEWAY_TUNNEL_AUTO_TURN_ON_DISABLED(8),
        INSTALLED_APP_LIST(24),

        ALL_APP_USAGE(26),
        FREEWAY_APP_UNINSTALL(34),
        FREEWAY_TUNNEL_ON(3),
        FREEWAY_TUNNEL_OFF(4),
        FREEWAY_TUNNEL_MANUAL_TURN_ON(5),
        FREEWAY_TUNNEL_MANUAL_TURN_OFF(6),
        CAMPAIGN_EXPIRED(10),
        CAMPAIGN_DETAIL_FROM_HISTORY(11),
        CAMPAIGN_DETAIL_FROM_FEATURED(12),
        CAMPAIGN_DETAIL_FROM_CURRENT(13),
        CAMPAIGN_DETAIL_FROM_ACTIVE(14),
        CAMPAIGN_DETAIL_FROM_MYFAV(15),
        CAMPAIGN_DETAIL_FROM_UPCOMMING(16),

        PERMISSION_SCREEN(27),
        TUTORIAL_FIRST_PAGE(28),
        ENTER_PHONE_NUMBER_PAGE(29),
        ENTERED_THE_PHONE_NUMBER(30),
        ENTERED_PIN_MANUALLY(31),
        ENTERED_PIN_AUTOMATICALLY(32),
        WELCOME_SCREEN_LANDING(35),
        TOPUP_ATTEMPTED_SUCCESS(37),
        TOPUP_ATTEMPTED_FAILED(38),
        CONFIRM_PHONE_NUMBER_YES(40),
        CONFIRM_PHONE_NUMBER_NO(41)

        ;
        /**
         * Value written under the event attribute key; it is fixed per constant.
         */
        private final int code;

        EventType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum OnboardingStep {
        PERMISSION,
        TUTORIAL,
        ENTER_PHONE_NO,
        ENTERED_PHONE_NO,
        WELCOME
    }

    /**
     * Throttles uploads. The first call after start or resetTimer always sends; later calls send
     * only once 30000 ms have passed. Example: a send at t=0 s, a call at 10 s is skipped (10000 <
     * 30000), and a call at 30 s sends and becomes the new reference point.
     */
    public void sendIfIntervalElapsed() {
        long nowNow = System.currentTimeMillis();
        if (lastEventTime == 0L || (nowNow - lastEventTime >= sendIntervalMillis)) {
            lastEventTime = nowNow;
            eventSender.scheduleUpload(EventEnums.DispatchMode.ImmediateEvents);
        }
    }
    /**
     * Clears the reference time, so the next sendIfIntervalElapsed call uploads at once.
     */
    public void resetTimer(){
        lastEventTime=0L;
    }

}
