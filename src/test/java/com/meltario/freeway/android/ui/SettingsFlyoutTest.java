package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.ui.settings.WebViewActivity;
import com.meltario.standin.BackendServer;
import com.meltario.vpn.usage.data.UsageTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The settings flyout of the home screen: its toggles and rows, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFlyoutTest {

    private AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
        UsageTracker.clearUsageData(app); // its store outlives the test's Application
    }

    /** The home screen of a signed-in user with a balance of 7, the settings flyout opened. */
    private FreewayCategoryActivity openSettings(String phoneNumber) throws Exception {
        host.settings.setString(AppSettings.ConfigKey.APP_AUTH_TOKEN, host.registerUser("1", phoneNumber), true);
        host.backend.findUser("1", phoneNumber).balance = 7;
        ServiceLocator.get(CatalogManager.class).refreshImmediately();
        AppHost.settle(1500);
        FreewayCategoryActivity home = Robolectric.buildActivity(FreewayCategoryActivity.class,
                new Intent("com.meltario.sponsered.open.freeway.category_freeway_2.0")).setup().get();
        AppHost.settle(500);
        home.findViewById(R.id.btn_right).performClick();
        AppHost.settle(300);
        return home;
    }

    private Intent clickRow(FreewayCategoryActivity home, int rowId) {
        home.findViewById(rowId).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The VPN has counted this share of the offer's data; the timer's status check runs. */
    private static void useData(Campaign campaign, int percent) {
        UsageTracker.updateUsedData(RuntimeEnvironment.getApplication(), campaign.getCampaignId(),
                campaign.getUsage() * percent / 100);
        CatalogManager catalog = ServiceLocator.get(CatalogManager.class);
        catalog.advanceServerTime(20000);
        catalog.updateOngoingStatus();
    }

    @Test
    public void dataLimitNotificationsFollowTheSwitchAndTheChosenLimit() throws Exception {
        FreewayCategoryActivity home = openSettings("5550201");
        Campaign offer = ServiceLocator.get(CatalogManager.class).findCampaign(201, false, false);
        offer.setClaimed(true); // claimed earlier (the claim itself is the catalog's job)
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        View dataSwitch = home.findViewById(R.id.switch_data_notifications);

        dataSwitch.performClick();
        home.findViewById(R.id.rb_ninety_percent).performClick();
        assertTrue(host.settings.getBoolean(AppSettings.ConfigKey.ENABLE_DATA_LIMIT_NOTIFICATIONS, true));
        useData(offer, 60);
        assertNull(shadowOf(notifications).getNotification(offer.getCampaignId() + 100));

        dataSwitch.performClick();
        assertFalse(host.settings.getBoolean(AppSettings.ConfigKey.ENABLE_DATA_LIMIT_NOTIFICATIONS, true));
        useData(offer, 92);
        assertNull(shadowOf(notifications).getNotification(offer.getCampaignId() + 100));

        dataSwitch.performClick();
        useData(offer, 95);
        String text = shadowOf(shadowOf(notifications).getNotification(offer.getCampaignId() + 100)).getContentText().toString();
        assertTrue(text, text.contains("90"));
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        FreewayCategoryActivity home = openSettings("5550202");

        Intent rate = clickRow(home, R.id.rate_freeway_rll);
        ApplicationRaterActivity rater = Robolectric.buildActivity(ApplicationRaterActivity.class, rate).setup().get();
        assertEquals(View.VISIBLE, rater.findViewById(R.id.rateApp).getVisibility());
        assertEquals(View.GONE, rater.findViewById(R.id.remindMeLater).getVisibility());

        Intent help = clickRow(home, R.id.help_rll);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, help).setup().get();
        while (!intro.isFinishing()) {
            intro.nextButton.performClick();
        }
        assertNull(shadowOf(intro).getNextStartedActivity()); // back to settings, not to sign-in

        int[] policyRows = {R.id.btn_terms, R.id.btn_privacy, R.id.btn_dmca};
        String[] pages = {"terms", "privacy", "dmca"};
        for (int i = 0; i < policyRows.length; i++) {
            Intent policy = clickRow(home, policyRows[i]);
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, policy).setup().get();
            String url = shadowOf((WebView) web.findViewById(R.id.browser)).getLastLoadedUrl();
            assertTrue(url, url.startsWith("https://") && url.endsWith("/" + pages[i]));
        }

        Intent request = clickRow(home, R.id.btn_request_app);
        assertEquals(RequestAnAppActivity.class.getName(), request.getComponent().getClassName());
    }

    @Test
    public void requestedAppReachesTheServerAndIsConfirmed() throws Exception {
        Intent request = clickRow(openSettings("5550203"), R.id.btn_request_app);
        RequestAnAppActivity screen = Robolectric.buildActivity(RequestAnAppActivity.class, request).setup().get();

        ((EditText) screen.findViewById(R.id.app_name_edit)).setText("Trail Maps");
        screen.findViewById(R.id.btn_send_app_request).performClick();
        AppHost.settle(600);

        assertEquals(screen.getString(R.string.request_received),
                ((TextView) screen.findViewById(R.id.request_status_text)).getText().toString());
        assertEquals("Trail Maps", requestedApps().getJSONObject(0).getString("name"));
        AppHost.settle(1200);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyAppNameIsRefusedAndNothingIsSent() throws Exception {
        Intent request = clickRow(openSettings("5550204"), R.id.btn_request_app);
        RequestAnAppActivity screen = Robolectric.buildActivity(RequestAnAppActivity.class, request).setup().get();

        screen.findViewById(R.id.btn_send_app_request).performClick();
        AppHost.settle(600);

        assertTrue(AppHost.dialogMessages().contains(screen.getString(R.string.enter_app_name)));
        assertEquals(0, requestedApps().length());
    }

    @Test
    public void resetBalanceZeroesTheBalanceAtTheServerAndInTheApp() throws Exception {
        FreewayCategoryActivity home = openSettings("5550205");
        BackendServer.User user = host.backend.findUser("1", "5550205");
        assertEquals("7.0", host.settings.getString(AppSettings.ConfigKey.BALANCE, true));

        home.findViewById(R.id.btn_reset).performClick();
        AppHost.settle(1000);

        assertEquals(0, user.balance, 0);
        assertEquals(0, host.settings.getInt(AppSettings.ConfigKey.BALANCE, true));
        assertTrue(host.settings.getBoolean(AppSettings.ConfigKey.IS_RESET_DONE, true));
    }

    @Test
    public void signOutClearsTheSessionAndOpensSignIn() throws Exception {
        FreewayCategoryActivity home = openSettings("5550206");

        home.findViewById(R.id.btn_sign_out).performClick();

        assertNull(host.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true));
        assertNull(host.settings.getString(AppSettings.ConfigKey.PHONE_NUMBER, true));
        Intent signIn = shadowOf(home).getNextStartedActivity();
        assertEquals("com.meltario.sponsered.open.authenticate", signIn.getAction());
        assertTrue(signIn.getBooleanExtra("com.meltario.freeway.android.extra.sign.in.request", false));
    }

    /** The apps the signed-in user has asked for, as the server's catalog gives them back. */
    private JSONArray requestedApps() throws Exception {
        String token = host.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true);
        URL url = new URL("http://" + host.backend.getEndpoint() + BackendServer.API_PATH + "getContentCatalogue?token=" + token);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("requestedContents");
        }
    }
}
