package com.meltario.smb.backgroundtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.DataLimitOption;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.standin.RewardsApi;
import com.meltario.vpn.state.RequestCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/**
 * The background work around the timer service: its 1.5 s tick (an executor thread on real time,
 * as is the reward tracker's clock, so the test waits) tracks rewards; the ongoing-offer check
 * tells the offer notifications how much data a claimed offer used.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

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
        RequestCallback.updateRemainingData(app, 201, offer.getUsage() * 80 / 100);
        catalog.refresh();
        assertNull(notifications.getNotification(301));

        RequestCallback.updateRemainingData(app, 201, offer.getUsage() * 95 / 100);
        catalog.refresh();
        assertNotNull(notifications.getNotification(301));

        manager.cancelAll();
        RequestCallback.updateRemainingData(app, 201, offer.getUsage() * 97 / 100);
        catalog.refresh();
        assertNull(notifications.getNotification(301));
    }
}
