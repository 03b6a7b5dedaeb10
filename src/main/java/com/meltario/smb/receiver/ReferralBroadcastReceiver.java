/*
 * Handles the Play install-referrer broadcast at most once per install. It first passes the intent
 * to Branch's InstallListener. For the INSTALL_REFERRER action it then URL-decodes the referrer,
 * saves it in settings and starts an InstallEventThread to send the install event. Once the
 * referrer is saved, the check at the top of onReceive ignores later broadcasts. After that, the
 * intent is passed to each receiver class named in this receiver's manifest meta-data. Each step
 * is logged and shown as a toast.
 */
package com.meltario.smb.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.events.EventTracker;

import io.branch.referral.InstallListener;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReferralBroadcastReceiver extends BroadcastReceiver {

    /**
     * Package-visible so InstallEventThread can read it; it is set before that thread is started.
     */
    Context context;
    /**
     * Resolved when the instance is created and may be null, which onReceive checks before every
     * use.
     */
    private final AppSettings preferences = ServiceLocator.get(AppSettings.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // the install referrer is handled only once
        if (null != preferences && !TextUtils.isEmpty(preferences.getString(AppSettings.ConfigKey.FREEWAY_INSTALLED_REFFEREL, true)))
            return;

        this.context = context;
        // Branch gets the intent before any action check, so it sees every broadcast that passes
        // the saved-referrer check.
        InstallListener branchReceiver = new InstallListener();
        branchReceiver.onReceive(context, intent);

        Log.i("RBR", "RBRR");  //RBR - ReferralBroadcastReceiver
        Logger.debug("ReferralBroadcastReceiver", "Broadcast Received inside referrel block");
        Utils.showToast("Broadcast Received inside referrel block",Toast.LENGTH_SHORT,true);
        String action = intent.getAction();
        // Only the Play Store referrer action is decoded, saved and sent; any other action is just
        // logged.
        if (!TextUtils.isEmpty(action) && TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
            Log.i("RBR", "RBRRS");  //RBRRS - ReferralBroadcastReceiverReferralSuccess
            Logger.debug("ReferralBroadcastReceiver", "INSTALL_REFERRER action Received :)");
            Utils.showToast("INSTALL_REFERRER action Received :)",Toast.LENGTH_SHORT,true);
            try {
                // Decodes percent-escapes, so utm_source%3Dtest becomes utm_source=test; a missing
                // extra makes decode throw, and the catch below then skips saving and sending.
                String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
                Logger.debug("ReferralBroadcastReceiver", "Received referrer is: " + referrer);
                Utils.showToast("Received referrer is: " + referrer,Toast.LENGTH_SHORT,true);

                // Initialize Event Tracker
                EventTracker eventTracker = ServiceLocator.get(EventTracker.class);

                HashMap<String, Object> data = new HashMap<>();
                data.put(EventTracker.EventKey.referer.toString(), referrer);

                if (preferences != null) {
                    // Saving the referrer is what makes the check at the top of onReceive return
                    // early for later broadcasts; an empty decoded referrer would not block them.
                    preferences.putString(AppSettings.ConfigKey.FREEWAY_INSTALLED_REFFEREL, referrer, true);
                    Logger.debug("ReferralBroadcastReceiver", "saved referrer in preference");
                    Utils.showToast("saved referrer in preference",Toast.LENGTH_SHORT,true);
                } else {
                    Logger.debug("ReferralBroadcastReceiver", "Preference instance is null so not able to save referrer");
                    Utils.showToast("Preference instance is null so not able to save referrer",Toast.LENGTH_SHORT,true);
                }

                if (eventTracker != null) {
                    // The event is sent on a separate thread, so the log and toast below only mean
                    // that the thread was started.
                    sendInstallReferrer(eventTracker ,data);
                    Logger.debug("ReferralBroadcastReceiver", "Install referrer has been sent");
                    Log.i("RBR", "FIES"); //RBRFIES - ReferralBroadcastReceiverFreewayInstallEventSent
                    Utils.showToast("Install referrer has been sent",Toast.LENGTH_SHORT,true);
                } else {
                    Logger.debug("ReferralBroadcastReceiver", "FreewayMetricsTracker instance is null");
                    Utils.showToast("FreewayMetricsTracker instance is null",Toast.LENGTH_SHORT,true);
                }

            } catch (Exception exp) {
                exp.printStackTrace();
                Logger.debug("ReferralBroadcastReceiver", "Got exception " + exp);
                Utils.showToast("Got exception " + exp,Toast.LENGTH_SHORT,true);
            }
        } else {
            Log.i("RBR", "RBRRF");  //RBRRF - ReferralBroadcastReceiverReferralFailure
            if (!TextUtils.isEmpty(action)) {
                Logger.debug("ReferralBroadcastReceiver", "Received action is not same. Received action is: " + action);
                Utils.showToast("Received action is not same. Received action is: " + action,Toast.LENGTH_SHORT,true);
            } else {
                Logger.debug("ReferralBroadcastReceiver", "Received action is empty");
                Utils.showToast("Received action is empty",Toast.LENGTH_SHORT,true);
            }
        }

        // Runs for every action, matched or not, and looks up meta-data under this class's own
        // component name.
        dispatchToMetaDataReceivers(context, intent, "com.meltario.smb.receiver.ReferralBroadcastReceiver");
    }


    /**
     * @param data         hashmap contains referred parameter needs to see that parameter in install event
     */
    private void sendInstallReferrer(EventTracker eventTracker, Map<String, Object> data) {
        // The thread adds ID keys to data itself before sending.
        InstallEventThread eventThread = new InstallEventThread(this,data, eventTracker);
        eventThread.start();
    }

    /**
     * Forwards the intent to every receiver class named in this receiver's meta-data.
     */
    private void dispatchToMetaDataReceivers(Context context, Intent intent, String key) {
        try {
            // Reads this receiver's manifest entry with its meta-data; if the component is not
            // found, NameNotFoundException is logged and nothing is forwarded.
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context, key);
            ActivityInfo ai = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                Bundle metaData = ai.metaData;
                Set<String> keys = metaData.keySet();
                for (String itkey : keys) {
                    // Each meta-data value is taken as a class name and the key is ignored.
                    String value = metaData.getString(itkey);
                    // Each named class needs a public no-argument constructor; a fresh instance is
                    // created and called on this thread, and a class that cannot be found or
                    // created is logged and skipped.
                    try {
                        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(value).newInstance();
                        receiver.onReceive(context, intent);
                        Logger.debug("ReferralBroadcastReceiver", "RBRFOS");
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
