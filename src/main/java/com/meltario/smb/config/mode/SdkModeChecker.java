package com.meltario.smb.config.mode;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.meltario.smb.backgroundtask.FreewayManageTimerService;

/**
 * Tells whether this code runs in SDK mode: embedded in a host app that does not run the
 * background part of this app. The host then declares no FreewayManageTimerService in its
 * manifest, so the service must not be started.
 */
public class SdkModeChecker {

    private SdkModeChecker() {
    }

    /**
     * @return true when the running app declares no FreewayManageTimerService
     */
    public static boolean isSdkMode(Context context) {
        try {
            context.getPackageManager().getServiceInfo(
                    new ComponentName(context, FreewayManageTimerService.class), 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
