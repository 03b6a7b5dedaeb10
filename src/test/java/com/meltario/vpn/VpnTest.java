package com.meltario.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.FreewayCategoryActivity;
import com.meltario.freeway.android.ui.FreewayLauncherActivity;
import com.meltario.standin.BackendServer;
import com.meltario.standin.VpnApi;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.state.ResultCode;
import com.meltario.vpn.state.VpnState;
import com.meltario.vpn.usage.data.UsageSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The VPN as the home screen starts it: consent, tunnel, per-app counting, stats, stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnTest {

    private static final long DATA_LIMIT = 1000000;

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private BackendServer.User user;
    private FreewayCategoryActivity home;

    @Before
    public void openHomeScreen() throws Exception {
        host = AppHost.start();
        host.settings.setString(AppSettings.ConfigKey.APP_AUTH_TOKEN, host.registerUser("1", "5550300"), true);
        user = host.backend.findUser("1", "5550300");
        ServiceLocator.get(CatalogManager.class).refreshImmediately();
        AppHost.settle(1500);
        Robolectric.buildActivity(FreewayLauncherActivity.class).setup();
        AppHost.settle(1500);
        Intent intent = shadowOf(app).getNextStartedActivity();
        home = Robolectric.buildActivity(FreewayCategoryActivity.class, intent).setup().get();
        AppHost.settle(300);
    }

    @After
    public void stopVpn() {
        // The service's state is static: Android would end it with the process.
        RequestCallback.disconnectVpn();
        if (FreewayDataflexEnterpriseVpnService.getInstance() != null) {
            FreewayDataflexEnterpriseVpnService.getInstance().onDestroy();
        }
        RequestCallback.resetAll(app, true);
        host.stop();
    }

    /** Starts the VPN from the home screen; the user confirms and answers the system's consent. */
    private void startVpn(boolean consent) throws Exception {
        home.startVpn();
        AppHost.settle(300);
        AppHost.dialogView(R.id.btn_ok).performClick();
        Intent systemConsent = shadowOf(home).getNextStartedActivityForResult().intent;
        if (consent) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(home).receiveResult(systemConsent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        AppHost.runStartedServices(1000);
    }

    /**
     * An app with a sponsored offer (content and campaign of the data file) sends a 28-byte UDP
     * packet from 10.0.0.2:40000 through the tunnel, and the VPN collects its per-app counts, which
     * it does every 30 s. The offer's mapping is what the background service gives the VPN from the
     * catalog. The VPN finds the sending app in the kernel's socket table, the host's part: here the
     * entry is put in the table's cache, as the host runs no app process.
     */
    private void sendFromSponsoredApp(int uid, int contentId, int campaignId, String packageName) throws Exception {
        RequestCallback.setContentIdByUid(Collections.singletonMap(uid, contentId));
        RequestCallback.setPackageByUid(Collections.singletonMap(uid, packageName));
        RequestCallback.setCampaignIdByContentId(Collections.singletonMap(contentId, campaignId));
        RequestCallback.mergeProfiles(Collections.singletonMap(packageName,
                new UsageSession(contentId, campaignId, 0, -1, DATA_LIMIT)));
        long before = usedData(campaignId);
        VpnBaseThread.connectionUids.put("10.0.0.2:40000", uid);
        byte[] packet = {0x45, 0, 0, 28, 0, 0, 0, 0, 64, 17, 0, 0, 10, 0, 0, 2, 8, 8, 8, 8,
                (byte) 0x9c, 0x40, 0, 53, 0, 8, 0, 0};
        ShadowVpnBuilder.send(packet);
        // The VPN reads the tunnel every 10 ms of the app's clock.
        advanceUntil(Duration.ofMillis(20), 500, () -> false);
        advanceUntil(Duration.ofSeconds(30), 3000, () -> usedData(campaignId) > before);
    }

    /** Lets the app's clock run on (its threads tick on it) and waits for the condition. */
    private static void advanceUntil(Duration step, long timeoutMillis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        shadowOf(Looper.getMainLooper()).idleFor(step);
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The data an offer has used. */
    private long usedData(int campaignId) {
        return RequestCallback.getUsedData(app, campaignId);
    }

    @Test
    public void startAfterConsentConnectsAndTheUserIsTold() throws Exception {
        startVpn(true);

        assertEquals(VpnState.CONNECTED, RequestCallback.getConnectionState());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.you_are_now_eligible)));
        assertTrue(VpnApi.tunnelUp(user));
    }

    @Test
    public void packetOfASponsoredAppIsCountedToItsOffer() throws Exception {
        startVpn(true);
        long remaining = DATA_LIMIT - usedData(201);

        sendFromSponsoredApp(10123, 101, 201, "com.example.dailynews");

        assertEquals(remaining - 28, DATA_LIMIT - usedData(201));
    }

    @Test
    public void usageOfASponsoredAppReachesTheServer() throws Exception {
        startVpn(true);

        sendFromSponsoredApp(10124, 102, 202, "com.example.musicbox");
        // The uploader sends what was collected every 30 s.
        advanceUntil(Duration.ZERO, 40000, () -> VpnApi.sponsoredBytes(user, 202) > 0);

        assertEquals(28, VpnApi.sponsoredBytes(user, 202));
        // The upload's log, which holds the user's token, is kept in the app's own folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "catalogresponsefile.txt").exists());
    }

    @Test
    public void stopBringsTheVpnBackToIdle() throws Exception {
        startVpn(true);

        assertEquals(ResultCode.NONE, RequestCallback.disconnectVpn());
        advanceUntil(Duration.ofMillis(10), 3000, () -> RequestCallback.getConnectionState() == VpnState.IDLE);

        assertEquals(VpnState.IDLE, RequestCallback.getConnectionState());
        assertFalse(VpnApi.tunnelUp(user));
    }

    @Test
    public void refusedConsentLeavesTheVpnIdle() throws Exception {
        startVpn(false);

        assertEquals(VpnState.IDLE, RequestCallback.getConnectionState());
        assertNull(FreewayDataflexEnterpriseVpnService.getInstance());
    }
}
