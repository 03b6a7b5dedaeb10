package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.ui.FreewayCategoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The device's location as the home screen's location tracker receives it. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void aFixFromThePlatformReachesTheTracker() throws Exception {
        host.settings.setString(AppSettings.ConfigKey.APP_AUTH_TOKEN, host.registerUser("1", "5550140"), true);
        Robolectric.buildActivity(FreewayCategoryActivity.class,
                new Intent("com.meltario.sponsered.open.freeway.category_freeway_2.0")).setup();
        AppHost.settle(500);

        assertEquals(1.29, deliver(1.29, 103.85).getLatitude(), 1e-9);
        // A minute later (the interval the tracker asks for) the next fix replaces it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertEquals(1.35, deliver(1.35, 103.99).getLatitude(), 1e-9);
    }

    /** The platform reports a GPS fix; returns the location the tracker then holds. */
    private static Location deliver(double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager platform = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).simulateLocation(fix);
        AppHost.settle(100);
        return ServiceLocator.get(LocationTracker.class).getLastLocation();
    }
}
