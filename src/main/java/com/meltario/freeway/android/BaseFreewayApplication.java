package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.util.AppInitializer;

/**
 * The app's Application class (named in the manifest). After the base class has registered the
 * core services it registers the app services that depend on them, applies the stored server
 * choice, checks the device's usage-stats support, listens for connectivity changes and starts
 * the two start-up threads (advertising id, parallel-space check).
 */
public class BaseFreewayApplication extends SponsoredDataApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Before the registry: the process timer reads the usage-stats support when it is built.
        AppInitializer.initialize();
        ServiceLocator.register(new AppServiceRegistry(this));

        AppSettings settings = ServiceLocator.get(AppSettings.class);
        AppUtils.setProductionServer(settings.getBoolean(AppSettings.ConfigKey.IS_PRODUCTION, true));

        registerReceiver(new NetworkStateListener(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        new AppInitThread(this).start();
        new BackgroundThread(this).start();
    }

    /** Each activity gets its own dialog helper. */
    @Override
    public AlertHelper createSession(Activity activity) {
        return new AlertHelper(activity);
    }

    /** Every logout path starts by clearing the signed-in session. */
    @Override
    protected void onBeforeLogout(Context context) {
        clearSession(context);
    }
}
