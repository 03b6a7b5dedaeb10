package com.meltario.freeway.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.ui.AuthenticateActivity;
import com.meltario.freeway.android.ui.VerificationActivity;
import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.standin.BackendServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a run: the stand-in backend on a free loopback port, the app's endpoint
 * setting pointed at it, usage access granted as a user would in the system settings, and a way
 * to read what a screen shows.
 */
public final class AppHost {

    public final BackendServer backend;
    public final AppSettings settings;

    private AppHost(BackendServer backend) {
        this.backend = backend;
        this.settings = ServiceLocator.get(AppSettings.class);
        settings.setString(AppSettings.ConfigKey.FREEWAY_API_ENDPOINT, backend.getEndpoint(), true);
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Starts the backend; call it once the Application has started (in a test or @Before). */
    public static AppHost start() throws Exception {
        return new AppHost(BackendServer.start(0));
    }

    /**
     * Stops the backend and ends the SDK session, whose state is static: Robolectric keeps one
     * process for all tests, where Android would start a new one each time.
     */
    public void stop() {
        // A catalog still being parsed would post to the main looper during the next test, whose
        // Application is another: the parse ends in this test.
        FutureTask<Void> parsed = new FutureTask<Void>(() -> null);
        ServiceLocator.get(CatalogManager.class).campaignStore.executor.execute(parsed);
        try {
            parsed.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        backend.stop();
        ServiceLocator.get(FreewaySDKManager.class).resetSession();
    }

    /**
     * The device is on the stand-in SDK server's supported mobile network (MCC 001, MNC 01), and
     * the app's SDK endpoint setting points at that server. Robolectric keeps the process but gives
     * each test a new Application. The app's SdkConfig holds the settings it found when it was
     * first loaded, and the SDK registered its connectivity receiver once: point both at this
     * Application, the process's one.
     */
    public void useSupportedMobileNetwork() throws Exception {
        settings.setString(AppSettings.ConfigKey.SDK_END_POINT, backend.sdk().getEndpoint(), true);
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("00101");
        shadowOf(telephony).setSimOperator("00101");
        Field sdkSettings = SdkConfig.class.getDeclaredField("settings");
        sdkSettings.setAccessible(true);
        sdkSettings.set(null, settings);
        NetworkStateManager receiver = ServiceLocator.get(NetworkStateManager.class);
        if (receiver != null) {
            app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /** Signs a phone number in at the backend as the app would (authenticate, then the code). */
    public String registerUser(String countryCode, String phoneNumber) throws Exception {
        JSONObject number = new JSONObject().put("countryCode", countryCode).put("phoneNumber", phoneNumber);
        post("authenticate", number);
        String code = backend.findUser(countryCode, phoneNumber).code;
        return post("verifyCode", number.put("code", code)).getString("token");
    }

    private JSONObject post(String endpoint, JSONObject body) throws Exception {
        URL url = new URL("http://" + backend.getEndpoint() + BackendServer.API_PATH + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper until the app's background work (network replies included) settles. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates and starts the services the app asked Android to start since the last call, as
     * the system would, then lets their work settle.
     */
    public static void runStartedServices(long millis) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        int startId = 1;
        while ((intent = app.getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, startId++);
        }
        settle(millis);
    }

    /**
     * The messages of the alert dialogs shown so far, newest last. Every screen also shows the
     * build-expiry notice, so a test looks for its own message among them.
     */
    public static List<String> dialogMessages() {
        List<String> messages = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    /** Types a phone number on the sign-in screen, ticks the terms and presses OK, as a user would. */
    public static AuthenticateActivity enterNumber(String countryCode, String number) throws InterruptedException {
        AuthenticateActivity activity = Robolectric.buildActivity(AuthenticateActivity.class,
                new Intent("com.meltario.sponsered.open.authenticate")).setup().get();
        settle(200);
        ((EditText) activity.findViewById(R.id.country_code_edit_text)).setText(countryCode);
        ((EditText) activity.findViewById(R.id.phone_number_edit_text)).setText(number);
        activity.findViewById(R.id.terms_of_service_checkbox_frame).performClick();
        activity.findViewById(R.id.ok_btn).performClick();
        return activity;
    }

    /** Enters a +1 number and confirms it in the dialog; the app posts it to the server. */
    public static AuthenticateActivity submitNumber(String number) throws InterruptedException {
        AuthenticateActivity activity = enterNumber("+1", number);
        dialogView(R.id.ok_btn).performClick();
        settle(1000);
        return activity;
    }

    /**
     * The view with this id in the newest shown dialog that has one: a screen's own dialog may be
     * followed by others, such as the build-expiry notice or a posted alert.
     */
    public static View dialogView(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View view = shown.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no dialog shows view " + id);
    }

    /** Types the code into the four boxes of the code-entry screen and submits it. */
    public static void typeCode(VerificationActivity verification, String code) {
        int[] boxes = {R.id.otp_field1, R.id.otp_field2, R.id.otp_field3, R.id.otp_field4};
        for (int i = 0; i < 4; i++) {
            ((EditText) verification.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        verification.findViewById(R.id.btn_submit).performClick();
    }

    /** The texts of the visible text views under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
