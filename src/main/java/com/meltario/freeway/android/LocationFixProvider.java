/*
 * Gets a usable location fix from the platform LocationManager and drives the dialogs shown while
 * waiting for one. handleNoLocationFix checks whether any real provider is enabled. If none is, it
 * offers the system settings or exit; otherwise startFixWaitTimer shows a progress dialog and
 * schedules a 30-second timeout. The timeout's future is kept in fixTimeoutTask so
 * LocationUpdateListener can cancel it when a fix arrives. That listener uses isBetterLocation to
 * decide whether a fix replaces lastFix and should be published to Observers. Every dialog here
 * uses id 520, so each dismiss in the helper classes closes whichever of them is currently
 * showing.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.R;

import java.util.List;
import java.util.Observable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LocationFixProvider extends Observable implements ServiceLocator.ServiceModule {

    /**
     * This is the 30-minute window isBetterLocation uses. A fix that is more than 1,800,000 ms
     * newer than the current best always wins, and one more than 1,800,000 ms older always loses.
     */
    private final int maxFixAgeMs = 30 * 60 * 1000; // 30 minutes
    private final int fixWaitMs = 10 * 1000; // 10 seconds

    Location lastFix;

    final SponsoredDataApplication activity;

    protected ScheduledFuture<Void> fixTimeoutTask;

    private final LocationManager locationManager;
    private final List<String> providers;

    private LocationListener listener = new LocationUpdateListener(this);


    public LocationFixProvider(Context context) {
        activity = (SponsoredDataApplication) context;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The provider list is read once, here. isLocationDisabled checks the enabled state of
        // these names on each call but never picks up providers added later.
        providers = locationManager.getAllProviders();
    }



    /**
     * Returns false as soon as any provider other than the passive one is enabled. The passive
     * provider only relays fixes requested by others, so it is not counted. An empty list, or a
     * list with only the passive provider, yields true.
     */
    public boolean isLocationDisabled() {
        for (String provider : providers) {
            if (!provider.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)) {
                if (locationManager.isProviderEnabled(provider)) {
                    return false;
                }
            }
        }
        return true;
    }



    public void handleNoLocationFix() {

        BaseActivity ui = SponsoredDataApplication.currentActivity;

        Logger.log("LocationService", "handleNoLocationFix : Strat");
        LocationFixProvider locationService = ServiceLocator.get(LocationFixProvider.class);

        // The check goes through the instance registered in ServiceLocator, while the dialog
        // listeners capture this object. Both are expected to be the same registered module.
        if (locationService.isLocationDisabled()) {
            ui.errorHandler.showDialog("Location Off."
                    , "Your location services are turned OFF. In order to validate sponsored content "
                            + "offerings, we need access to your current location. Please turn on "
                            + "your device's location services and retry."
                    , activity.getResources().getString(R.string.dialog_button_text_ok)
                    , new OpenSettingsClickListener(this, ui)
                    , activity.getResources().getString(R.string.exit_app)
                    , new ExitAppClickListener(this, ui)
                    , 520);
        }
        else {
            startFixWaitTimer(ui);
        }
    }



    final void startFixWaitTimer(BaseActivity ui) {
        Logger.log("LocationService", "setupLocationFixWaitingTimer: Start");
        ui.errorHandler.showProgress("Fetching Location"
                , activity.getResources().getString(R.string.dialog_laucher_activity_loading_message)
                , 520);
        TaskScheduler taskScheduler = ServiceLocator.get(TaskScheduler.class);
        Handler handler = new Handler(new LocationTimeoutCallback(this, ui));
        // The Handler wraps LocationTimeoutCallback, which reacts to the scheduler's tick after 30
        // seconds. The returned future is stored so that a fix arriving earlier can cancel the
        // timeout before the "No Location" dialog appears.
        fixTimeoutTask = taskScheduler.schedule(handler, 30, TimeUnit.SECONDS);
    }


    /**
     * A null current best always accepts the new fix. Otherwise the age test comes first and then
     * accuracy decides. For example, a fix 10 minutes newer with accuracy 50 m against 20 m gives
     * accuracyDelta 30: it is less accurate but not by more than 200 m, so it is accepted only
     * from the same provider.
     */
    protected boolean isBetterLocation(Location location, Location currentBestFix) {
        if (currentBestFix == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestFix.getTime();
        boolean isSignificantlyNewer = timeDelta > maxFixAgeMs;
        boolean isSignificantlyOlder = timeDelta < -maxFixAgeMs;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer)   return true;
        else if (isSignificantlyOlder)  return false;

        // The int cast truncates, so 20.5 m against 20.0 m gives 0. That counts as neither more
        // nor less accurate, and such a fix is accepted only if it is newer.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestFix.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestFix.getProvider());

        return isMoreAccurate
                || (isNewer && !isLessAccurate)
                || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }


    private boolean isSameProvider(String provider1, String provider2) {
        return (provider1 == null) ? provider2 == null : provider1.equals(provider2);
    }


    /**
     * Re-declared here so that LocationUpdateListener, in this package, can mark a new best fix.
     */
    @Override
    protected synchronized void setChanged() {
        super.setChanged();
    }


    @Override
    public void initialize() {
    }

}
