package com.meltario.vpn.base;

import android.app.Activity;
import android.content.Intent;

/**
 * Interface for launching an activity for a result.
 */
public interface ActivityLauncher {

    /**
     * Launches an activity for the given intent and request code.
     *
     * @param intent      the intent to launch
     * @param context     the calling activity
     * @param requestCode the request code
     */
    void startForResult(Intent intent, Activity context, int requestCode);
}
