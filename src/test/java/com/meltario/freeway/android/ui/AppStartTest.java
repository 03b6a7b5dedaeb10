package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The app as Android starts it: the Application from the manifest, then the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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
    public void launcherShowsTheWelcomePage() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseFreewayApplication);
        assertNotNull(ServiceLocator.get(CatalogManager.class).campaignStore);

        FreewayLauncherActivity launcher = Robolectric.buildActivity(FreewayLauncherActivity.class).setup().get();
        AppHost.settle(300);

        List<String> texts = AppHost.visibleTexts(launcher.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Welcome to Freeway"));
        assertTrue(texts.toString(), texts.contains(launcher.getString(R.string.next)));
    }

    @Test
    public void expiredBuildIsToldOnEveryScreen() throws Exception {
        Robolectric.buildActivity(FreewayLauncherActivity.class).setup();
        AppHost.settle(300);

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Build Expired", shadowOf(notice).getTitle().toString());
        assertTrue(notice.isShowing());
    }

    @Test
    public void nextLeadsToSignIn() throws Exception {
        FreewayLauncherActivity launcher = Robolectric.buildActivity(FreewayLauncherActivity.class).setup().get();
        AppHost.settle(300);

        launcher.findViewById(R.id.next).performClick();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        ResolveInfo target = launcher.getPackageManager().resolveActivity(next, 0);
        assertEquals(AuthenticateActivity.class.getName(), target.activityInfo.name);
    }

    @Test
    public void storedTokenGoesOnToTheHomeScreen() throws Exception {
        // A returning user: signed in, with the catalog fetched in an earlier session.
        host.settings.setString(AppSettings.ConfigKey.APP_AUTH_TOKEN, host.registerUser("1", "5550100"), true);
        ServiceLocator.get(CatalogManager.class).refreshImmediately();
        AppHost.settle(1500);

        ActivityController<FreewayLauncherActivity> launcher = Robolectric.buildActivity(FreewayLauncherActivity.class).setup();
        AppHost.settle(1500);

        Application app = RuntimeEnvironment.getApplication();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meltario.sponsered.open.freeway.category_freeway_2.0", home.getAction());
        assertEquals(FreewayCategoryActivity.class.getName(),
                app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        assertTrue(launcher.get().isFinishing());
    }
}
