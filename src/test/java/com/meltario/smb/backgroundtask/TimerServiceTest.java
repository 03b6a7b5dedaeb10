package com.meltario.smb.backgroundtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.DataLimitOption;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.OfferListMode;
import com.meltario.freeway.android.OfferListMode.ClaimPhase;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.ui.TransparentNotifyActivity;
import com.meltario.freeway.android.vpn.ui.DummyActivity;
import com.meltario.standin.RewardsApi;
import com.meltario.vpn.state.RequestCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * The background work around the timer service: its 1.5 s tick (an executor thread on real time,
 * as is the reward tracker's clock, so the test waits) tracks rewards; the ongoing-offer check
 * tells the offer notifications how much data a claimed offer used.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

    private static final String WORLD_REPORT = "com.example.worldreport";

    private AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    /** The timers run on their own threads and the VPN's usage store is static: both outlive a test. */
    @After
    public void stopHost() {
        ServiceLocator.get(CheckRunningProcessTimer.class).stopTimer();
        SponsoredDataApplication.getInstance().stopTimers();
        RequestCallback.resetAll(app, false);
        host.stop();
    }

    /** A known user signs in with the number; the app starts the timer service. */
    private void signIn(String number) throws Exception {
        AppHost.submitNumber(number);
        AppHost.runStartedServices(1500);
    }

    /** The user opens the app with this package: usage stats show it in front. */
    private void bringToFront(String packageName) {
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 60000).setLastTimeStamp(now)
                .setLastTimeUsed(now).setTotalTimeInForeground(60000).build());
    }

    /** Signs in, claims World Report's offer (203) as the home screen does, and opens its app. */
    private void openClaimedOffersApp(String number) throws Exception {
        PackageInfo worldReport = new PackageInfo();
        worldReport.packageName = WORLD_REPORT;
        shadowOf(app.getPackageManager()).installPackage(worldReport);
        host.registerUser("1", number);
        signIn(number);
        ServiceLocator.get(OfferListMode.class).claimOffer(ClaimPhase.CURRENT, 203);
        AppHost.settle(1000);
        bringToFront(WORLD_REPORT);
    }

    /** The user switches to another app for a while, then opens the offer's app again. */
    private void reopenOffersApp() throws Exception {
        bringToFront("com.example.other");
        AppHost.settle(2000);
        bringToFront(WORLD_REPORT);
    }

    /**
     * The timer took the SDK manager (a static final) when its class was loaded, by the first test
     * of the process; Android would start a new process, so it is pointed at this Application's.
     */
    private static void renewTimersSdkManager() throws Exception {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field sdkManager = CheckRunningProcessTimer.class.getDeclaredField("vpnPolicy");
        unsafe.putObject(unsafe.staticFieldBase(sdkManager), unsafe.staticFieldOffset(sdkManager),
                ServiceLocator.get(FreewaySDKManager.class));
    }

    /** The first start of this screen within the time, or null; earlier starts are skipped. */
    private Intent awaitStart(Class<?> screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        shadowOf(app).clearNextStartedActivities();
        do {
            AppHost.settle(20);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (new ComponentName(app, screen).equals(intent.getComponent())) {
                    return intent;
                }
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void rewardAppUsedUntilItsTimeGoalCompletesTheReward() throws Exception {
        host.registerUser("1", "5550200");
        RewardsApi.claim(host.backend, host.backend.findUser("1", "5550200"), 304);
        signIn("5550200");
        CatalogManager catalog = ServiceLocator.get(CatalogManager.class);
        assertTrue(catalog.findCampaign(304, true, false).isPending());

        long start = System.currentTimeMillis();
        bringToFront("com.example.musicbox");
        Campaign reward = catalog.findCampaign(304, true, false);
        while (reward.isPending() && System.currentTimeMillis() - start < 15000) {
            AppHost.settle(100);
        }

        assertFalse(reward.isPending());
        assertNotNull(reward.getRewardedOn());
        assertEquals("0.5", host.settings.getString(ConfigKey.BALANCE, true));
    }

    @Test
    public void dataLimitNotificationAppearsAtTheChosenThresholdOnce() throws Exception {
        host.settings.setBoolean(ConfigKey.ENABLE_DATA_LIMIT_NOTIFICATIONS, true, true);
        host.settings.setInt(ConfigKey.DATA_LIMIT_SELECTION, DataLimitOption.NINETY_PERCENT.ordinal(), true);
        host.settings.setString(ConfigKey.APP_AUTH_TOKEN, host.registerUser("1", "5550201"), true);
        CatalogManager catalog = ServiceLocator.get(CatalogManager.class);
        catalog.refreshImmediately();
        AppHost.settle(1500);
        Campaign offer = catalog.findCampaign(201, false, false);
        offer.setClaimed(true); // as a claim leaves it (claims are the catalog's part)
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // The VPN counted 80 of the offer's 100 MB: below the threshold. refresh() runs the check
        // at once, as the settings screen does (the tick runs it every 15 s of server time).
        RequestCallback.updateUsedData(app, 201, offer.getUsage() * 80 / 100);
        catalog.refresh();
        assertNull(notifications.getNotification(301));

        RequestCallback.updateUsedData(app, 201, offer.getUsage() * 95 / 100);
        catalog.refresh();
        assertNotNull(notifications.getNotification(301));

        manager.cancelAll();
        RequestCallback.updateUsedData(app, 201, offer.getUsage() * 97 / 100);
        catalog.refresh();
        assertNull(notifications.getNotification(301));
    }

    @Test
    public void offersAppShowsTheReminderOnEachOpeningUntilTheUserTurnsItOff() throws Exception {
        host.settings.setBoolean(ConfigKey.AUTO_CONNECT_VPN, false, true); // "Sponsored data" off
        openClaimedOffersApp("5550202");
        assertNotNull(awaitStart(TransparentNotifyActivity.class, 5000));

        reopenOffersApp();
        Intent reminder = awaitStart(TransparentNotifyActivity.class, 5000);
        assertNotNull(reminder);
        TransparentNotifyActivity screen = Robolectric.buildActivity(TransparentNotifyActivity.class, reminder)
                .setup().get();
        screen.findViewById(R.id.dont_show_again_check).performClick();
        screen.findViewById(R.id.btn_ok).performClick();

        reopenOffersApp();
        assertNull(awaitStart(TransparentNotifyActivity.class, 3000));
    }

    @Test
    public void refusedVpnConsentIsNotAskedAgainWhileTheAppStaysInFront() throws Exception {
        host.useSupportedMobileNetwork();
        renewTimersSdkManager();
        openClaimedOffersApp("5550203");
        Intent request = awaitStart(DummyActivity.class, 20000);
        assertNotNull(request);
        DummyActivity screen = Robolectric.buildActivity(DummyActivity.class, request).setup().get();

        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        assertNull(awaitStart(DummyActivity.class, 5000));
    }
}
