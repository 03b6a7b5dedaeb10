/*
 * Reacts to package install and removal broadcasts for apps offered in the catalog. When a package
 * is added, it compares the package against the package names in AppUtils.getViewInfos(). Each
 * match triggers an immediate catalog refresh and raises the timer service's uidsResetPending
 * flag. A first install, not an update, then goes to handlePackageAdded, which sends APP_INSTALL
 * events for the first matching campaign and saves the install time. A removal goes to
 * handlePackageRemoved only if the package is really gone; it reports APP_DELETED with the time
 * since install and clears the saved time. Nothing happens while no auth token is stored.
 */
package com.meltario.smb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Content;
import com.meltario.freeway.android.events.EventEnums;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.smb.apps.AppUtils;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUpdateBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set at the start of every onReceive call and used only for that broadcast.
     */
    private Context context;
    /**
     * Resolved once, when the receiver instance is created; both handlers read and write install
     * times through it.
     */
    private final AppSettings preferences = ServiceLocator.get(AppSettings.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // Returns early on a missing intent, context, action or data URI, or while no auth token
        // is stored, so every later intent.getData() call gets a non-null URI.
        if (null == intent || null == this.context || TextUtils.isEmpty(intent.getAction()) || null == intent.getData() || TextUtils.isEmpty(ServiceLocator.get(AppSettings.class).getString(AppSettings.ConfigKey.APP_AUTH_TOKEN,true)))
            return;

        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {
            // For a URI such as package:com.example.app the scheme-specific part is the bare
            // package name com.example.app, which every comparison below uses.
            Logger.debug("AppUpdateBroadcastReceiver", "" + intent.getData().getSchemeSpecificPart());
            // The view infos are copied into a local HashMap and the loop walks that map.
            Map<Integer, Content> grid = new HashMap<>();

            if (AppUtils.getViewInfos() != null) {
                grid.putAll(AppUtils.getViewInfos());
            }
            if (grid != null && grid.size() > 0) {
                for (Map.Entry<Integer, Content> entry : grid.entrySet()) {
                    String gpd = entry.getValue().getPackageName();
                    // Skips entries with no package name or a name made only of whitespace.
                    if (TextUtils.isEmpty(gpd) || gpd.trim().length() <= 0) {
                        continue;
                    }
                    // The loop does not break on a match, so refreshImmediately runs once for each
                    // grid entry with this package.
                    if (gpd.equalsIgnoreCase(intent.getData().getSchemeSpecificPart())){
                        ServiceLocator.get(CatalogManager.class).refreshImmediately();
                        // A static flag on the timer service class; this receiver only ever sets
                        // it to true.
                        FreewayManageTimerService.uidsResetPending = true;
                    }
                }
            }
          // EXTRA_REPLACING is true when an update replaces an existing install, so install events
          // and times are recorded only for a first install, while the refresh above still runs
          // for updates.
          if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
              handlePackageAdded(intent.getData().getSchemeSpecificPart());
          }
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
            // The deletion is reported only when the package is no longer installed; otherwise the
            // broadcast is just logged.
            if (!com.meltario.freeway.android.Utils.isPackageInstalled(context, intent.getData().getSchemeSpecificPart())) {
                handlePackageRemoved(intent.getData().getSchemeSpecificPart());
            } else {
                Logger.debug("AppUpdateBroadcastReceiver", intent.getData().getSchemeSpecificPart() + " already installed");
            }
        }
    }

    /**
     * Handles only the first running campaign whose content package matches case-insensitively,
     * sending a single APP_DELETED event, because of the break below.
     */
    private void handlePackageRemoved(String packageName) {
        List<Campaign> runningCampaigns = ServiceLocator.get(CatalogManager.class).getMatchingCampaigns();
        if (runningCampaigns != null && runningCampaigns.size() > 0) {
            for (Campaign campaign : runningCampaigns) {
                if (!TextUtils.isEmpty(campaign.getContent().getPackageName()) && campaign.getContent().getPackageName().equalsIgnoreCase(packageName)) {
                    EventTracker eventTracker = ServiceLocator.get(EventTracker.class);
                    HashMap<String, Object> metrics = new HashMap<>();
                    // The duration is sent as its decimal string whatever its value, but the saved
                    // install time is removed only when the duration is above zero.
                    long installDuration = AppUtils.getMillisSinceInstall(packageName, preferences);
                    if (installDuration > 0) {
                        AppUtils.removeInstallationTime(packageName, preferences);
                    }
                    metrics.put(EventTracker.EventKey.installDuration.toString(), String.valueOf(installDuration));
                    metrics.put(EventTracker.EventKey.packageName.toString(), packageName);
                    eventTracker.track(EventTracker.EventType.APP_DELETED, metrics);
                    break;
                }
            }
        }


    }

    /**
     * Sends the install event for the matching campaign and stores the install time.
     */
    private void handlePackageAdded(String packageName) {
        // Like handlePackageRemoved, this handles only the first campaign whose package name
        // matches case-insensitively.
        List<Campaign> runningCampaigns = ServiceLocator.get(CatalogManager.class).getMatchingCampaigns();

        if (runningCampaigns != null && runningCampaigns.size() > 0) {
            for (Campaign campaign : runningCampaigns) {
                if (!TextUtils.isEmpty(campaign.getContent().getPackageName()) && campaign.getContent().getPackageName().equalsIgnoreCase(packageName)) {
                    EventTracker eventTracker = ServiceLocator.get(EventTracker.class);
                    // data goes to the Freeway destination and clevertap_data goes to CleverTap.
                    Map<String, Object> data = new HashMap<String, Object>();
                    Map<String, Object> clevertap_data = new HashMap<String, Object>();
                    data.put(EventTracker.EventKey.campaignId.toString(), String.valueOf(campaign.getCampaignId()));
                    data.put(EventTracker.EventKey.appId.toString(), String.valueOf(campaign.getContentId()));
                    data.put(EventTracker.EventKey.packageName.toString(), packageName);
                    // The copy is taken before the package name is removed, so the CleverTap map
                    // keeps three keys and the Freeway map ends with only campaignId and appId.
                    clevertap_data.putAll(data);
                    data.remove(EventTracker.EventKey.packageName.toString());
                    eventTracker.trackEvent(EventTracker.EventType.APP_INSTALL, data, EventEnums.Destination.Freeway);
                    eventTracker.trackEvent(EventTracker.EventType.APP_INSTALL, clevertap_data, EventEnums.Destination.CleverTap);
                    // Stores the package's first install time, which handlePackageRemoved later
                    // turns into an install duration.
                    AppUtils.saveInstallationTime(packageName, preferences, com.meltario.freeway.android.Utils.getFirstInstallTime(packageName));
                    break;
                }
            }
        }


    }


}
