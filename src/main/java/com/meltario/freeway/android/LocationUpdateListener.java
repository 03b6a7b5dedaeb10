/*
 * Receives fixes from the platform LocationManager on behalf of LocationFixProvider. Each fix
 * closes the waiting dialog and stops the pending timeout. If isBetterLocation accepts the fix, it
 * is stored as lastFix and the provider's Observers are notified.
 */
package com.meltario.freeway.android;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.meltario.freeway.android.ui.BaseActivity;

class LocationUpdateListener implements LocationListener {

    final LocationFixProvider provider;

    LocationUpdateListener(LocationFixProvider provider) {
        this.provider = provider;
    }


    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onLocationChanged(Location location) {

        BaseActivity ui = SponsoredDataApplication.currentActivity;
        if (ui != null) {
            ui.errorHandler.dismissDialog(520);
        }

        if (provider.fixTimeoutTask != null) {
            // Cancelling with true interrupts the timeout if it is running. Clearing the field
            // means later fixes skip this step.
            provider.fixTimeoutTask.cancel(true);
            provider.fixTimeoutTask = null;
        }

        if (provider.isBetterLocation(location, provider.lastFix)) {
            provider.lastFix = location;
            // Observable.notifyObservers does nothing unless the changed flag is set, so
            // setChanged must come first.
            provider.setChanged();
            provider.notifyObservers();
        }
    }
}
