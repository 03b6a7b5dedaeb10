/*
 * Runs the app's launch screen. It applies the stored locale, then either starts catalog loading
 * or records a launch event, and shows any stored logout error. When it is the task's root, it may
 * show a force-upgrade dialog before setting up the session manager and permission helper.
 * onResume prompts for usage access when access is denied and no auth token is stored; otherwise
 * it clears the eligibility check, sends a one-time preregister event and calls resetState.
 * handleMessage hides the welcome views once the intro is done, shows a loading dialog for message
 * 1008, and starts the timer service outside SDK mode.
 */
package com.meltario.freeway.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BranchCreditManager;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.events.EventEnums;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;
import com.meltario.smb.config.mode.SdkModeChecker;
import com.meltario.vpn.state.RequestCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Launcher activity that initializes app config and shows onboarding screen to the user on first load.
 */

public class FreewayLauncherActivity extends BaseLauncherActivity {

    /**
     * Dismissed in onDestroy if it is showing.
     */
    private AlertDialog errorDialog = null;
    private Dialog forceUpgradeDialog = null;
    private LinearLayout backgroundLayout;
    /**
     * Assigned only in onCreate's task-root branch; onStart, onResume and onPause use these two
     * fields.
     */
    private BranchCreditManager sessionManager;
    private PermissionDialogHelper connectionMonitor;
    /**
     * Set in onCreate when no auth token is stored, and cleared in onResume once the preregister
     * event has been sent.
     */
    private boolean showPreregisterEvent = false;
    /**
     * Static, so it is shared by every instance; onResume sets it when the launch continues past
     * the usage-access check.
     */
    public static boolean isActivityResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before the layout is inflated, so the views below are built after
        // it takes effect.
        if (AppUtils.isLocaleSelectable()) {
            String locale = preferences.getString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE,
                    true);
            Utils.setAppLocale(locale, Utils.getCountryFromLocale(preferences), this);
        }

        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_launcher, null);

        backgroundLayout = (LinearLayout) v.findViewById(R.id.back_ground);

        setContentView(v);

        // Skipped when the intent carries isResume set to true. Without a cached advertising id,
        // LauncherInitThread starts; with one, checkBuildExpiry records the launch event.
        if(!getIntent().getBooleanExtra("isResume", false)) {
            if (TextUtils.isEmpty(Utils.getCachedAdvertisingId())) {
                showLoadingAndFetchCatalog();
            } else {
                checkBuildExpiry();
            }

            String authToken = preferences.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true);
            // Only a null token sets the flag; an empty string does not.
            if (authToken == null) {
                showPreregisterEvent = true;
            }
        }
        int errorCode = preferences.getInt(AppSettings.ConfigKey.SILENT_LOGOUT_ERROR_CODE, true);
        // A value of -1 means no stored error. Any other code shows the error dialog: 1 picks the
        // sandbox key message, and any other value, such as 2, picks the access token message.
        if (errorCode != -1) {

            String message = preferences.getInt(AppSettings.ConfigKey.SILENT_LOGOUT_ERROR_CODE, true) == 1 ?
                    getResources().getString(R.string.dialog_invalid_sandbox_key_message) :
                    getResources().getString(R.string.dialog_invalid_access_token_message);
            errorHandler.showDialog(getString(R.string.dialog_heading_error),
                    message, getResources().getString(
                            R.string.dialog_button_text_ok),
                    new LauncherErrorClickListener(this), null, null, 505);
        }

        // An instance that is not its task's root finishes at once, so the upgrade dialog and the
        // helpers below are never set up for it.
        if (!isTaskRoot()) {
            finish();
        } else {
            // force upgrade dialog
            String versionName = Utils.getAppVersionName(SponsoredDataApplication.getInstance());
            String upgradeApp = preferences.getString(AppSettings.ConfigKey.APP_VERSION, true);

            boolean showUpgradeDialog = false;

            // The dialog shows only when the upgrade flag is set and the stored app version equals
            // the running version name, ignoring case. If the flag is set but the versions differ
            // or none is stored, the top-up refresh time is reset to 0 and the flag cleared, so
            // the dialog stays away until the flag is set again.
            if (preferences.getBoolean(AppSettings.ConfigKey.IS_FORCE_UPGRADE_AVAILABLE, true)) {
                if (!TextUtils.isEmpty(upgradeApp) && upgradeApp.equalsIgnoreCase(versionName)) {
                    showUpgradeDialog = true;
                } else {
                    preferences.putLong(AppSettings.ConfigKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION,
                            0L, true);
                    preferences.putBoolean(AppSettings.ConfigKey.IS_FORCE_UPGRADE_AVAILABLE, false, true);
                }
            }

            if (showUpgradeDialog) {
                forceUpgradeDialog = new Dialog(this);
                forceUpgradeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                forceUpgradeDialog.setContentView(R.layout.force_upgrade_dialog);
                forceUpgradeDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
                // Neither back nor an outside touch closes it; only the upgrade and exit buttons
                // act on it.
                forceUpgradeDialog.setCancelable(false);
                forceUpgradeDialog.setCanceledOnTouchOutside(false);

                TextView titleTV = (TextView) forceUpgradeDialog.findViewById(
                        R.id.force_upgrade_title);
                TextView subTitleTV = (TextView) forceUpgradeDialog.findViewById(
                        R.id.force_upgrade_message);
                Button okBT = (Button) forceUpgradeDialog.findViewById(R.id.upgrade_button);
                Button cancelBT = (Button) forceUpgradeDialog.findViewById(R.id.exit_button);
                titleTV.setTypeface(FontProvider.textTypeface);
                subTitleTV.setTypeface(FontProvider.textTypeface);
                okBT.setTypeface(FontProvider.buttonTypeface);
                cancelBT.setTypeface(FontProvider.buttonTypeface);

                okBT.setOnClickListener(new UpgradeClickListener(this));
                cancelBT.setOnClickListener(new ExitClickListener(this));

                forceUpgradeDialog.show();
            }

            sessionManager = ServiceLocator.get(BranchCreditManager.class);
            connectionMonitor = new PermissionDialogHelper(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        sessionManager.startSession(this);
    }

    /**
     * Tracks FREEWAY_LAUNCH with the advertising id and device id, each sent as an empty string
     * when missing.
     */
    final void checkBuildExpiry() {
        EventTracker eventTracker = ServiceLocator.get(EventTracker.class);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(EventTracker.EventKey.advertiserId.toString(), Utils.getCachedAdvertisingId() != null ? Utils.getCachedAdvertisingId() : "");
        String imei = Utils.getDeviceId(context);
        attributes.put(EventTracker.EventKey.imei.toString(), TextUtils.isEmpty(imei) ? "" : imei);
        eventTracker.trackEvent(EventTracker.EventType.FREEWAY_LAUNCH, attributes, EventEnums.Destination.Freeway);
    }

    private void showLoadingAndFetchCatalog() {
        // Each call starts a new LauncherInitThread.
        new LauncherInitThread(this).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Usage access is checked again on every resume, so a change made while away is seen on
        // return.
        Utils.checkUsageAccessGranted(getApplicationContext());
        if (Utils.isUsageAccessDenied() && TextUtils.isEmpty(preferences.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true))){
            // The background layout is shown only together with the permission dialog; the rest of
            // the launch waits for a later resume.
            backgroundLayout.setVisibility(View.VISIBLE);
            connectionMonitor.showDialog();
        }else {
            backgroundLayout.setVisibility(View.GONE);
            setEligibilityCheck(false);
            // The preregister event is sent at most once per creation, and never for an isResume
            // launch.
            if(!getIntent().getBooleanExtra("isResume", false) && showPreregisterEvent) {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put(EventTracker.EventKey.screenName.toString(), EventTracker.OnboardingStep.WELCOME.toString());
                EventTracker eventTracker = ServiceLocator.get(EventTracker.class);
                eventTracker.track(EventTracker.EventType.PREREGISTER_SCREEN, attributes);
                showPreregisterEvent = false;
            }
            isActivityResumed = true;
            resetState();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The permission dialog is dismissed on every pause; onResume shows it again if access is
        // still denied.
        connectionMonitor.dismissDialog();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
        }

        // Dialogs still showing are dismissed so they are not left attached to the destroyed
        // activity's window.
        if (forceUpgradeDialog != null && forceUpgradeDialog.isShowing()) {
            forceUpgradeDialog.dismiss();
        }
    }


    @Override
    public boolean handleMessage(Message msg) {

        // While first run or intro is pending, the welcome container and next button stay;
        // otherwise both are hidden before the message is handled.
        if (preferences.getBoolean(AppSettings.ConfigKey.IS_FIRST_RUN, true)
                || preferences.getBoolean(AppSettings.ConfigKey.SHOW_INTRO, true)) {
            // no need to even acknowledge.
        } else {
            LinearLayout wrapper = (LinearLayout) findViewById(R.id.welcome_screen_container);
            wrapper.setVisibility(View.GONE);
            Button nextButton = (Button) findViewById(R.id.next);
            nextButton.setVisibility(View.GONE);
        }

        // Only message 1008 shows the loading progress dialog; other messages go straight on.
        switch (msg.what) {
            case 1008:
                errorHandler.showProgress(getResources().getString(
                        R.string.dialog_laucher_activity_loading_header),
                        getResources().getString(R.string.dialog_laucher_activity_loading_message),
                        502);
                break;
            default:
                break;
        }

        boolean isSdkMode = SdkModeChecker.isSdkMode(this);

        // The timer service is started on every message unless SDK mode is on; then the message
        // goes to the base class, whose result is returned.
        if (!isSdkMode) {
            Intent intent = new Intent(this,
                    FreewayManageTimerService.class);
            startService(intent);
        }


        return super.handleMessage(msg);

    }

    private void setEligibilityCheck(boolean checkEligibility) {
        // The flag is stored as the string true or false under checkEligibility; onResume always
        // sends false.
        Map<String, String> options = new HashMap<>();
        options.put("checkEligibility", String.valueOf(checkEligibility));
        RequestCallback.setPreferenceValues(options);
    }
}
