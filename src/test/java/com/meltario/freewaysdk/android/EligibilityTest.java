package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.standin.SdkApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The eligibility SDK as the app runs it after sign-in, against the stand-in SDK server. */
@RunWith(RobolectricTestRunner.class)
public class EligibilityTest {

    private AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();
    private FreewaySDKManager sdk;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
        sdk = ServiceLocator.get(FreewaySDKManager.class);
        host.useSupportedMobileNetwork();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Signs the number in as a returning user; the app then starts its services, the SDK too. */
    private void signIn(String number) throws Exception {
        host.registerUser("1", number);
        AppHost.submitNumber(number);
        AppHost.runStartedServices(500);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.settle(100);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private void connectTo(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private SdkApi.Device signInSponsored(String number) throws Exception {
        signIn(number);
        waitFor(sdk::isSponsored);
        return host.backend.sdk().device(host.backend.findUser("1", number).userId);
    }

    @Test
    public void afterSignInTheDeviceOnASupportedNetworkIsSponsored() throws Exception {
        SdkApi.Device device = signInSponsored("5550201");

        assertEquals(EligibilityStatus.SPONSORED, Session.getEligibility());
        waitFor(() -> "START".equals(device.sessionState));
        assertEquals(com.meltario.freeway.android.SdkConfig.getDevKey(), device.devKey);
    }

    @Test
    public void refusedDevKeyLeavesTheSdkUninitialised() throws Exception {
        // A debug build, whose toast shows the code the SDK's initialisation ended with.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        host.settings.setString(AppSettings.ConfigKey.DEV_KEY, "unknown-dev-key", true);

        signIn("5550202");
        waitFor(() -> ShadowToast.showedToast("afterInitialization ErrorCode : DEVKEY_INVALID"));

        assertFalse(sdk.isSdkInitialized());
        assertFalse(sdk.isSponsored());
        assertNull(host.backend.sdk().device(host.backend.findUser("1", "5550202").userId));
        // The refusal stops the SDK (the app then stops it again); nothing runs on after that.
        AppHost.settle(3000);
        assertEquals(EligibilityStatus.INELIGIBLE_UNKNOWN, Session.getEligibility());
    }

    @Test
    public void losingTheNetworkEndsSponsorshipAndItsReturnRestoresIt() throws Exception {
        signInSponsored("5550203");

        connectTo(null);
        waitFor(() -> Session.getEligibility() == EligibilityStatus.INELIGIBLE_NO_NETWORK);
        assertFalse(sdk.isSponsored());

        connectTo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        waitFor(sdk::isSponsored);
    }

    @Test
    public void usageCountedWhileSponsoredReachesTheServerOnWifi() throws Exception {
        SdkApi.Device device = signInSponsored("5550204");
        StatsManager stats = ServiceLocator.get(StatsManager.class);
        waitFor(stats::isTracking);
        // What the native collector counted (natives are no-ops under Robolectric).
        stats.uploader.addFeeds(Collections.singletonList(new StatsUploader.Feed(StatsManager.STAT_TYPE.WWAN,
                2048, 512, "2024-01-01 10:00:00", false, 0, 0, 1, 1, "com.example.news")));

        connectTo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        waitFor(() -> !device.usage.isEmpty());

        JSONObject record = device.usage.get(0);
        assertEquals("com.example.news", record.getString("feed"));
        assertEquals(2048, record.getLong("inBytes"));
        assertEquals(512, record.getLong("outBytes"));
        assertEquals("WWAN", record.getJSONObject("statsInfo").getString("connectionType"));
        waitFor(() -> Session.getEligibility() == EligibilityStatus.INELIGIBLE_WIFI);
    }
}
