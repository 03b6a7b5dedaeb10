// Stand-in for Google Play services' location settings check (com.google.android.gms.location
// .SettingsApi), which can't be had here. It answers from Android's LocationManager: a
// high-accuracy request needs the GPS provider on (when the device has one), any other request
// needs some provider on; when the needed provider is off the user can turn it on in the
// location settings screen; with no provider to turn on, the settings can't be changed.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean hasGps = false;
        boolean gpsOn = false;
        boolean hasProvider = false;
        boolean anyOn = false;
        if (locationManager != null) {
            for (String provider : locationManager.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                boolean on = locationManager.isProviderEnabled(provider);
                hasProvider = true;
                anyOn |= on;
                if (LocationManager.GPS_PROVIDER.equals(provider)) {
                    hasGps = true;
                    gpsOn = on;
                }
            }
        }
        boolean needsGps = hasGps && request.needsHighAccuracy();
        Status status;
        if (needsGps ? gpsOn : anyOn) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else if (hasProvider) {
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
        }
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates()));
    }
}
