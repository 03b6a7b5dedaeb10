/*
 * Handles the result of LocationTracker.checkLocationSettings and turns its status code into
 * tracker state messages. When the settings can be fixed by the user, it also launches the Play
 * services resolution dialog on the tracker's current activity. The resolutionPending flag makes
 * sure only one such dialog is launched until resetResolutionPending is called. Status codes other
 * than the three handled post nothing.
 */
package com.meltario.freeway.android;

import android.content.IntentSender;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

class LocationSettingsCallback implements ResultCallback<LocationSettingsResult> {

    final LocationTracker tracker;

    LocationSettingsCallback(LocationTracker tracker) {
        this.tracker = tracker;
    }



    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();
        locationSettingsResult.getLocationSettingsStates();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                tracker.sendStateMessage(tracker.handler
                        , LocationTracker.LocationState.SETTING_ENABLED, null);
                // Settings may be confirmed after the client has already connected.
                // LOCATION_CONNECTED is re-sent here so listeners waiting on both conditions see
                // the connection again after SETTING_ENABLED.
                if (tracker.connected) {
                    tracker.sendStateMessage(tracker.handler
                            , LocationTracker.LocationState.LOCATION_CONNECTED, null);
                }
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                tracker.sendStateMessage(tracker.handler
                        , LocationTracker.LocationState.SETTING_DISABLED, null);
                // Without an activity set through setActivity there is nothing to launch the
                // resolution from. In that case listeners only receive SETTING_DISABLED and
                // resolutionPending stays unchanged.
                if (tracker.activity != null) {
                    try {
                        // Only one resolution dialog is launched until resetResolutionPending() is
                        // called. If sending fails, the flag is cleared again.
                        if (!tracker.resolutionPending) {
                            tracker.resolutionPending = true;
                            // Request code of the location settings resolution
                            status.startResolutionForResult(tracker.activity
                                    , 10002);
                        }
                    } catch (IntentSender.SendIntentException e) {
                        tracker.resolutionPending = false;
                    }
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                tracker.sendStateMessage(tracker.handler
                        , LocationTracker.LocationState.SETTING_NOT_AVAILABLE, null);
                break;
        }
    }
}
