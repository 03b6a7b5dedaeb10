package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.TopupStatusManager;
import com.meltario.freeway.android.adapters.OperatorItem;
import com.meltario.freeway.android.catalog.TopupConfig;
import com.meltario.standin.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

/** Top-up of mobile credit from the balance counter: operators and amounts from the server. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    private AppHost host;
    private String token;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        // The poll schedule runs on a shared executor; Android would end it with the process.
        ServiceLocator.get(TopupStatusManager.class).stopPolling();
        host.stop();
    }

    /** A signed-in user with this balance at the server. */
    private void signIn(String phone, double balance) throws Exception {
        token = host.registerUser("1", phone);
        host.settings.setString(AppSettings.ConfigKey.APP_AUTH_TOKEN, token, true);
        host.backend.findUser("1", phone).balance = balance;
    }

    /** Fetches the catalog, then opens the screen as the home screen's balance counter does. */
    private TopUpActivity openTopUp() throws Exception {
        ServiceLocator.get(CatalogManager.class).refreshImmediately();
        AppHost.settle(1500);
        TopUpActivity activity = Robolectric.buildActivity(TopUpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TopUpActivity.class)).setup().get();
        AppHost.settle(1500);
        return activity;
    }

    private static List<String> texts(TopUpActivity activity) {
        return AppHost.visibleTexts(activity.getWindow().getDecorView());
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            items.add(item instanceof OperatorItem ? ((OperatorItem) item).getName() : item.toString());
        }
        return items;
    }

    private static String status(TopUpActivity activity) {
        return ((TextView) activity.findViewById(R.id.topup_status)).getText().toString();
    }

    @Test
    public void topUpIsSubmittedPolledToCompletedAndLowersTheBalance() throws Exception {
        signIn("5550300", 25);
        TopUpActivity activity = openTopUp();
        // The balance in data at the catalog's rate (10 a MB).
        assertTrue(texts(activity).toString(), texts(activity).contains("Total: 2.5 MB ($25)"));

        activity.findViewById(R.id.availOperators).performClick();
        assertEquals(List.of("Acme Mobile", "Zeta Telecom"), items(activity.operatorPopup.getListView().getAdapter()));
        activity.operatorPopup.performItemClick(1);
        activity.findViewById(R.id.spinner_topup_value).performClick();
        // Zeta's amounts that fit the balance (25) and the daily maximum (20).
        assertEquals(List.of("$10", "$15", "$20"), items(activity.amountPopup.getListView().getAdapter()));
        activity.amountPopup.performItemClick(1);
        assertEquals("$15", ((TextView) activity.findViewById(R.id.spinner_topup_value)).getText().toString());

        activity.findViewById(R.id.submit_btn).performClick();
        AppHost.settle(1500);

        // Submitted, debited at the server, and polled once: still pending.
        assertEquals(10.0, host.backend.findUser("1", "5550300").balance, 0);
        assertEquals(activity.getString(R.string.top_up_pending, "$", 15), status(activity));
        assertTrue(texts(activity).toString(), texts(activity).containsAll(List.of("$15", activity.getString(R.string.pending))));

        activity.findViewById(R.id.checktopup_statusbtn).performClick();
        AppHost.settle(1500);

        assertEquals(activity.getString(R.string.top_up_complete, "$", 15), status(activity));
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.completed)));
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.contains("($10)")));
        assertEquals(0, host.settings.getInt(AppSettings.ConfigKey.PENDING_TOPUP_ID, true));
    }

    @Test
    public void topUpAboveTheDailyLimitIsRefused() throws Exception {
        signIn("5550301", 50);
        // Earlier today, elsewhere: a top-up of the daily maximum (20).
        post("topup", new JSONObject().put("token", token).put("id", "11").put("type", "AIRTIME").put("amount", "20"));

        TopUpActivity activity = openTopUp();

        assertTrue(AppHost.dialogMessages().contains(activity.getString(R.string.daily_limit_topup_error_message)));
        activity.findViewById(R.id.spinner_topup_value).performClick();
        assertEquals(List.of(), items(activity.amountPopup.getListView().getAdapter()));
        assertFalse(activity.findViewById(R.id.submit_btn).isEnabled());
    }

    @Test
    public void failedStatusRequestKeepsTheTopUpPending() throws Exception {
        signIn("5550302", 25);
        TopUpActivity activity = openTopUp();
        activity.findViewById(R.id.submit_btn).performClick();
        AppHost.settle(1500);
        int pending = host.settings.getInt(AppSettings.ConfigKey.PENDING_TOPUP_ID, true);

        host.backend.stop();
        activity.findViewById(R.id.checktopup_statusbtn).performClick();
        AppHost.settle(1500);

        assertEquals(activity.getString(R.string.top_up_pending, "$", 5), status(activity));
        assertTrue(texts(activity).contains(activity.getString(R.string.pending)));
        assertEquals(pending, host.settings.getInt(AppSettings.ConfigKey.PENDING_TOPUP_ID, true));
        assertTrue(activity.findViewById(R.id.checktopup_statusbtn).isEnabled());
    }

    @Test(timeout = 10000)
    public void aRangeWithoutAStepOffersItsAmounts() throws Exception {
        // As the app loads the server's denominations.
        TopupConfig config = TopupConfig.getInstance();
        config.loadConfig(new JSONObject("{\"denominations\": [5, 10], \"ranges\": [{\"min\": 5, \"max\": 10}]}"));
        assertEquals(List.of(5, 10), config.getDenominations(""));
    }

    /** Posts to the backend as another device of the user would. */
    private void post(String endpoint, JSONObject body) throws Exception {
        URI uri = URI.create("http://" + host.backend.getEndpoint() + BackendServer.API_PATH + endpoint);
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.discarding());
    }
}
