// Stand-in for Google Play services' location settings states (com.google.android.gms.location
// .LocationSettingsStates), which can't be had here. The app reads none of its members.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
