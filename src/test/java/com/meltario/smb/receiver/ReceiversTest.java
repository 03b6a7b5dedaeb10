package com.meltario.smb.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.events.EventEnums.DispatchMode;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receivers the system calls: boot and package installs. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * Delivers a system broadcast to the receivers the manifest declares for it, as Android does
     * (Robolectric registers manifest receivers by their actions only, so intents with data
     * would reach none of them through sendBroadcast).
     */
    private void systemBroadcast(Intent intent) throws Exception {
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        AppHost.settle(100);
    }

    /** A signed-in user whose catalog was fetched. */
    private void signedIn(String number) throws Exception {
        host.settings.setString(ConfigKey.APP_AUTH_TOKEN, host.registerUser("1", number), true);
        ServiceLocator.get(CatalogManager.class).refreshImmediately();
        AppHost.settle(1500);
    }

    @Test
    public void bootStartsTheTimerServiceOnlyForASignedInUser() throws Exception {
        systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        host.settings.setString(ConfigKey.APP_AUTH_TOKEN, host.registerUser("1", "5550300"), true);
        systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(FreewayManageTimerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void installingAnOffersAppSendsTheInstallEvent() throws Exception {
        signedIn("5550301");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.dailynews";
        info.firstInstallTime = System.currentTimeMillis();
        shadowOf(app.getPackageManager()).installPackage(info);

        systemBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.dailynews")));
        // The upload the timer service runs when it starts and on each reconnect.
        ServiceLocator.get(EventTracker.class).scheduleUpload(DispatchMode.ImmediateEvents);
        AppHost.settle(1500);

        boolean sent = false;
        for (JSONObject event : host.backend.findUser("1", "5550301").events) {
            sent |= "APP_INSTALL".equals(event.optString("eventName")) && "201".equals(event.optString("campaignId"));
        }
        assertTrue(sent);
    }
}
