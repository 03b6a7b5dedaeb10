// Stand-in for Google Play services' location settings request (com.google.android.gms.location
// .LocationSettingsRequest), which can't be had here: the location requests whose needs the
// settings check tests.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

    private final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    boolean needsHighAccuracy() {
        for (LocationRequest request : requests) {
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {

        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /**
         * Play services then offers its resolution dialog without a "never" choice. The stand-in's
         * resolution is the location settings screen, which has no such choice, so nothing changes.
         */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests));
        }
    }
}
