package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.Utils;

/**
 * Fetches the advertising id off the main thread (the lookup blocks and refuses the main thread),
 * then sends the launch event, which carries the id, from the main thread.
 */
class LauncherInitThread extends Thread {

    final FreewayLauncherActivity activity;

    LauncherInitThread(FreewayLauncherActivity activity) {
        super("LauncherInitThread");
        this.activity = activity;
    }

    @Override
    public void run() {
        Utils.fetchAdvertisingId(activity.getApplicationContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.checkBuildExpiry();
            }
        });
    }
}
