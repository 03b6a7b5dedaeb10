/*
 * Starts FreewayManageTimerService once the device finishes booting, but only when an auth token
 * is stored and AppUtils reports that the service is not already running.
 */
package com.meltario.smb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.smb.apps.AppUtils;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings preferences = ServiceLocator.get(AppSettings.class);
        // The literal is compared as the receiver, so a null action simply fails the check.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Logger.info("BootCompletedIntentReceiver", "Boot Completed Intent Receiver");
            if (!TextUtils.isEmpty(preferences.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN,true))) {
                // Checking first means no start request is sent for a service that AppUtils
                // already sees as running.
                if (!AppUtils.isTimerServiceRunning(context)) {
                    Intent timerIntent = new Intent(context, FreewayManageTimerService.class);
                    context.startService(timerIntent);
                }

            }

        }
    }
}
