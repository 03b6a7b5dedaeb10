/*
 * Base Application that sets up the service locator and crash handler at start. It holds
 * process-wide state: the singleton instance, the current activity and a flag that gates the local
 * finish broadcast. Each logout-style path runs the onBeforeLogout hook first. clearSession wipes
 * the stored session settings, and stopTimers shuts down the polling and refresh services fetched
 * from ServiceLocator. Subclasses supply createSession and may override the hook.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.core.framework.app.BaseApplication;
import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.CrashReportHandler;
import com.meltario.vpn.state.RequestCallback;

public abstract class SponsoredDataApplication extends BaseApplication {

    /**
     * When false, sendFinishBroadcast sends nothing. handleSessionError clears it on its dialog
     * path, and nothing in this class sets it back to true.
     */
    public static boolean sendBroadcasts = true;

    private static SponsoredDataApplication instance;

    protected CatalogManager catalog;

    public static boolean restricted;

    public static BaseActivity currentActivity;

    public static SponsoredDataApplication getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        // The instance is set before super.onCreate so that getInstance already works for code run
        // during the base class's start-up.
        instance = this;
        super.onCreate();

        ServiceLocator.register(new ServiceModule(this));
        catalog = ServiceLocator.get(CatalogManager.class);

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // set the custom handler if it hasn't been set yet
        if (!(handler instanceof CrashReportHandler)) {
            // The previous default handler is handed to the new one. The instanceof check keeps an
            // existing CrashReportHandler from being wrapped a second time.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this, handler));
        }

    }


    /**
     * Probes getRunningAppProcesses and treats a SecurityException as running restricted. The
     * answer is stored in the static restricted flag as well as returned.
     */
    protected boolean isRunningRestricted() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        try {
            activityManager.getRunningAppProcesses();
            restricted = false;
        } catch (SecurityException e) {
            restricted = true;
            return true;
        }
        return restricted;
    }

    public static void setCurrentActivity(BaseActivity activity) {
        currentActivity = activity;
    }

    /**
     * Each service is fetched from ServiceLocator and skipped when the lookup returns null, so
     * this can run before those services are registered.
     */
    public void stopTimers() {
        Logger.log("SponsoredDataApplication", "Timers Stopped");
        if (catalog != null ) {
            catalog.cancelRefresh();
            Logger.log("SponsoredDataApplication", "Catalog refresh timer stopped");
        }
        RewardStatusManager rewardStatusManager = ServiceLocator.get(RewardStatusManager.class);
        TopupStatusManager topupStatusManager = ServiceLocator.get(TopupStatusManager.class);
        CountryEligibilityManager eligibilityService = ServiceLocator.get(CountryEligibilityManager.class);
        RewardTracker rewardTracker = ServiceLocator.get(RewardTracker.class);
        if (rewardStatusManager != null) {
            rewardStatusManager.stopPolling();
        }
        if (topupStatusManager != null) {
            topupStatusManager.stopPolling();
        }
        if (eligibilityService != null) {
            eligibilityService.stopRefresh();
        }
        if (rewardTracker != null) {
            rewardTracker.stopTracking();
        }
        if (AppUtils.isDebugBuild()) {
        }
    }

    /**
     * Stores the error code so that a later handleSessionError call without an explicit code uses
     * it as its default.
     */
    public void logoutWithError(final Context context, int silentLogoutErrorCode) {
        onBeforeLogout(context);
        AppSettings settings = ServiceLocator.get(AppSettings.class);
        settings.setInt(AppSettings.ConfigKey.SILENT_LOGOUT_ERROR_CODE, silentLogoutErrorCode, true);
    }

    public void openSignIn(Context context) {
        onBeforeLogout(context);

        Intent i = new Intent();
        i.putExtra("com.meltario.freeway.android.extra.sign.in.request", true);
        i.setAction("com.meltario.sponsered.open.authenticate");
        // FLAG_ACTIVITY_CLEAR_TOP is set without FLAG_ACTIVITY_NEW_TASK, so the context is
        // expected to be an Activity; handleSessionError passes currentActivity.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Takes the error code from settings, replaced by the first vararg when one is given, then
     * takes one of three paths. It opens sign-in when a dialog is requested. It shows an in-app
     * error dialog when an activity with an error handler exists and the app is in the foreground.
     * Otherwise it logs out silently and stores the code. Example: handleSessionError(false, 1)
     * with the app in front shows the sandbox key message; any other code shows the invalid token
     * message.
     */
    public void handleSessionError(boolean shouldShowDialog, int... errorId) {
        final Context context = getAppContext();

        AppSettings settings = ServiceLocator.get(AppSettings.class);
        int silentLogoutErrorCode = settings.getInt(AppSettings.ConfigKey.SILENT_LOGOUT_ERROR_CODE, true);

        if (errorId != null && errorId.length > 0) {
            silentLogoutErrorCode = errorId[0];
        }

        if (shouldShowDialog) {
            openSignIn(currentActivity);
        } else if (currentActivity != null && currentActivity.errorHandler != null && Utils.isPackageInForeground(context, context.getPackageName())) {
            // From here on sendFinishBroadcast sends nothing, so later clearSession or
            // finishActivity calls do not broadcast the finish intent.
            sendBroadcasts = false;
            onBeforeLogout(context);
            int errorMesageId = R.string.dialog_invalid_access_token_message;
            if (silentLogoutErrorCode == 1) {
                errorMesageId = R.string.dialog_invalid_sandbox_key_message;
            }
            final String errorMessage = context.getResources().getString(errorMesageId);
            currentActivity.runOnUiThread(new ErrorDialogRunnable(this, context, errorMessage));
        } else {
            logoutWithError(context, silentLogoutErrorCode);
        }
    }

    public void openLauncher(Context context) {
        onBeforeLogout(context);

        Intent i = new Intent();
        i.setAction("com.meltario.sponsered.open.launcher.activity_freeway_2.0");
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. The force-upgrade
        // flag is stored before the launcher starts.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        final AppSettings settings = ServiceLocator.get(AppSettings.class);
        settings.setBoolean(AppSettings.ConfigKey.IS_FORCE_UPGRADE_AVAILABLE, true, true);
        context.startActivity(i);
    }


    /**
     * clear session.
     */

    protected void clearSession(Context context) {

        // Resets the stored session. The zero denomination refresh time makes DenominationManager
        // treat its next check as a first run. The cleared auth token and zeroed pending top-up id
        // make the next poll tick stop TopupStatusManager polling. catalog must already have been
        // set by onCreate.
        final AppSettings settings = ServiceLocator.get(AppSettings.class);
        settings.setString(AppSettings.ConfigKey.COUNTRY_CODE, null, true);
        settings.setString(AppSettings.ConfigKey.PHONE_NUMBER, null, true);
        settings.setString(AppSettings.ConfigKey.COUNTRY_NAME, null, true);
        settings.setString(AppSettings.ConfigKey.APP_AUTH_TOKEN, null, true);
        settings.setString(AppSettings.ConfigKey.APP_CUSTOMER_ID, null, true);
        settings.setString(AppSettings.ConfigKey.LAST_CATALOG_UPDATE_TIME, null, true);
        settings.setBoolean(AppSettings.ConfigKey.IS_KEEP_ME_LOGIN_CHECKED, false, true);
        settings.setString(AppSettings.ConfigKey.MELTARIO_REWARD_ID_TO_CONVERSION_URL_JSON, null, true);
        settings.setLong(AppSettings.ConfigKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION, 0, true);
        settings.setString(AppSettings.ConfigKey.DEVICE_VERSION, null, true);
        settings.setInt(AppSettings.ConfigKey.PENDING_TOPUP_ID, 0, true);
        settings.setInt(AppSettings.ConfigKey.PENDING_TOPUP_ID_FOR_EVENT, 0, true);
        settings.setInt(AppSettings.ConfigKey.PENDING_TOPUP_AMOUNT, 0, true);
        settings.setString(AppSettings.ConfigKey.OPERATOR_ID_FOR_DENOMINATION, null, true);
        settings.setInt(AppSettings.ConfigKey.ATT_OPERATOR_CODE, -1, true);
        settings.setInt(AppSettings.ConfigKey.VERIZON_OPERATOR_CODE, -1, true);
        RequestCallback.resetAll(getAppContext(), true);
        sendFinishBroadcast(context);

        catalog.clearCampaignGroups();

    }


    public abstract AlertHelper createSession(Activity activity);


    protected void onBeforeLogout(Context context) {

    }


    /**
     * finish activity.
     */
    public void finishActivity(Activity activity) {
        stopTimers();
        sendFinishBroadcast(activity);
        activity.finish();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it.
     */
    protected void sendFinishBroadcast(Context context) {
        if (sendBroadcasts) {
            Intent i = new Intent("com.meltario.freeway.android.action.finish.self_freeway_2.0");

            // Broadcast finish intent
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

        }
    }


}
