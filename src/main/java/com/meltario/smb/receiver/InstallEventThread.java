/*
 * Runs off the broadcast thread to add advertising and device IDs to the install referrer
 * parameters. It then sends FREEWAY_INSTALL twice: once with the caller's map to the Freeway
 * destination, and once to CleverTap with the map that parseQueryParams builds from the referrer
 * plus the same two IDs.
 */
package com.meltario.smb.receiver;

import android.text.TextUtils;

import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.events.EventEnums;
import com.meltario.freeway.android.events.EventTracker;

import java.util.Map;

class InstallEventThread extends Thread {
    /**
     * Used only for its context field, which the receiver sets before starting this thread.
     */
    final   ReferralBroadcastReceiver   receiver;
    final Map params;
    final EventTracker tracker;

    InstallEventThread(ReferralBroadcastReceiver rReceiver, Map pParams, EventTracker pTracker){
        receiver = rReceiver;
        params = pParams;
        tracker = pTracker;
    }

    @Override
    public void run() {
        // String.valueOf turns a missing referrer entry into the text "null" rather than a null
        // reference.
        String referrer = String.valueOf(params.get(EventTracker.EventKey.referer.toString()));
        String advertisingId = Utils.fetchAdvertisingId(this.receiver.context);
        advertisingId = advertisingId != null ? advertisingId  : "";
        // Both IDs fall back to an empty string, so the map always carries both keys; the caller's
        // map is changed in place.
        params.put(EventTracker.EventKey.advertiserId.toString(), advertisingId);
        String deviceId = Utils.getDeviceId(this.receiver.context);
        deviceId = !TextUtils.isEmpty(deviceId) ? deviceId : "";
        params.put(EventTracker.EventKey.imei.toString(), deviceId);
        tracker.trackEvent(EventTracker.EventType.FREEWAY_INSTALL, params, EventEnums.Destination.Freeway);
        Map<String, Object> data = com.meltario.freeway.android.Utils.parseQueryParams(EventTracker.EventKey.referer.toString(), referrer);
        // advertisingId and deviceId are already non-null here, so these checks only repeat the
        // fallbacks above.
        data.put(EventTracker.EventKey.advertiserId.toString(), advertisingId == null ? "" : advertisingId);
        data.put(EventTracker.EventKey.imei.toString(), TextUtils.isEmpty(deviceId) ? "" : deviceId);
        tracker.trackEvent(EventTracker.EventType.FREEWAY_INSTALL, data, EventEnums.Destination.CleverTap);
    }
}
