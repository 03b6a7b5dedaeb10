package com.meltario.freeway.android;

import com.meltario.freeway.android.ui.FreewayLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would (the Application from the manifest, then the
 * launcher activity) against the stand-in backend, and prints what the first screen shows.
 * Run it with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        try {
            FreewayLauncherActivity launcher = Robolectric.buildActivity(FreewayLauncherActivity.class).setup().get();
            AppHost.settle(500);
            System.out.println("First screen:");
            for (String text : AppHost.visibleTexts(launcher.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            for (String message : AppHost.dialogMessages()) {
                System.out.println("Dialog over it: " + message);
            }
        } finally {
            host.stop();
        }
    }
}
