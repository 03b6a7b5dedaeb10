/*
 * Polls the foreground app every 1500 ms on a one-thread scheduled executor and drives the
 * sponsored-data VPN flow from what it finds. Each tick, ProcessCheckRunnable calls pollTopApp,
 * which reads the top package, updates the session tracker, checks it against the sponsored
 * package list and posts a result Bundle to ProcessResultHandler, which advances vpnRequestState.
 * VPN state changes arrive in update from StatusNotifyManager and can finish a pending reconnect
 * by launching DummyActivity, while reward completions arrive in onRewardEarned. initialize must
 * run before startTimer, because the overlay manager, settings, reward tracker, offer manager and
 * analytics tracker used by each tick are only set there.
 */
package com.meltario.smb.backgroundtask;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.BranchCreditManager;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.RewardCompletionTracker.RewardInfo;
import com.meltario.freeway.android.RewardCompletionTracker.RewardListener;
import com.meltario.freeway.android.RewardCompletionTracker.RewardType;
import com.meltario.freeway.android.SessionTracker;
import com.meltario.freeway.android.SessionTracker.SessionType;
import com.meltario.freeway.android.SponsoredNotifier;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.events.EventEnums.DispatchMode;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.events.EventTracker.EventKey;
import com.meltario.freeway.android.events.EventTracker.EventType;
import com.meltario.freeway.android.ui.TransparentNotifyActivity;
import com.meltario.freeway.android.util.OnCountChangedListener;
import com.meltario.freeway.android.vpn.ui.DummyActivity;
import com.meltario.freeway.android.R;
import com.meltario.smb.apps.AppUtils;
import com.meltario.vpn.usage.data.UsageSession;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.state.VpnState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class has the logic to poll at particular interval to get foreground
 * processes.
 */
public class CheckRunningProcessTimer implements ServiceLocator.ServiceModule, Observer, RewardListener {

    /**
     * Resolved once, when the class is initialized, before any instance exists;
     * ProcessCheckRunnable and ProcessResultHandler read isSponsored from it.
     */
    static final FreewaySDKManager vpnPolicy = ServiceLocator.get(FreewaySDKManager.class);
    /**
     * ProcessCheckRunnable advances its credit timers by 1500 on every tick.
     */
    static final BranchCreditManager timerService = ServiceLocator.get(BranchCreditManager.class);
    /**
     * ProcessCheckRunnable hard-codes the same 1500 as the time that passes per tick, so changing
     * this period without changing those values would skew the server-time and credit counts.
     */
    private final int timerPeriodMs = 1500;
    private final int timerDelayMs = 0;
    private RewardCompletionTracker rewardManager;
    private WebApiCalls.RequestOptions requestFlow;
    /**
     * stopTimer sets this to null, and startTimer calls stopTimer, so a listener must be set again
     * after each start to receive tick counts.
     */
    OnCountChangedListener progressListener;

    /**
     * Built with the no-argument Handler constructor in the constructor, so results posted from
     * the executor thread are handled on the constructing thread's Looper.
     */
    private Handler resultHandler;
    /**
     * Receives one empty message per tick, so that offerManager.updateOngoingStatus runs on the
     * handler's thread rather than the executor thread.
     */
    Handler refreshHandler;


    /**
     * Session tracker for the foreground app.
     */
    private SessionTracker sponsorNotifier;

    private Context context;

    private PackageManager packageManager;

    private int appMode;

    private String packageName;

    /**
     * Fixed at construction; it picks between checking only the top app and scanning every running
     * process.
     */
    private boolean useUsageStats;

    SponsoredNotifier overlayManager;
    /**
     * Display name of the foreground sponsored app, set by ProcessResultHandler;
     * launchNotifyActivity passes it on, and showSponsoredToast clears it.
     */
    String currentAppName = "";
    /**
     * ProcessResultHandler compares this with the current app name before it launches the notify
     * activity, so an equal name suppresses that launch.
     */
    String lastAppName = "";
    VpnRequestState vpnRequestState = VpnRequestState.CONNECT_VPN;
    /**
     * Name of the sponsored app last handled in the foreground; launch handling runs only when the
     * current name differs, so each foreground stay is handled once. It is cleared whenever the
     * sponsored app leaves the foreground, no sponsored app runs, or the VPN state changes.
     */
    String lastTopAppName = "";

    /**
     * Typical path: CONNECT_VPN becomes CONNECTING_REQUEST in updateVpnRequestState, REQUEST_SENT
     * when ProcessResultHandler calls restartVpn, and CONNECTED in update once the VPN connects
     * with a stored auth token. stopTimer and resetRequestState return it to CONNECT_VPN.
     */
    enum VpnRequestState {
        CONNECT_VPN, CONNECTING_REQUEST, REQUEST_SENT, CONNECTED,
    }

    /**
     * With one thread and fixed-rate scheduling, a tick that runs too long delays the next one
     * instead of running beside it.
     */
    private ScheduledThreadPoolExecutor timerExecutor;
    private int poolSize = 1;
    private ScheduledFuture timerFuture;

    /**
     * False until the first tick after a start finishes, so that tick reports 0 progress and does
     * not advance server time.
     */
    boolean timerActive;
    CatalogManager offerManager;

    private final Handler mainHandler = new Handler();

    /**
     * When no sponsored app is found, packageName stays null and both flags stay false.
     */
    static class AppCheckResult {
        String packageName;
        boolean isSponsored;
        boolean isForeground;
    }

    /**
     * Set by restartVpn when it disconnects a connected VPN; update then launches DummyActivity
     * once the VPN settles in a state other than CONNECTED, CONNECTING or DISCONNECTING, and
     * clears the flag.
     */
    boolean reconnectPending;
    EventTracker analyticsTracker;
    AppSettings userSettings;

    /**
     * Sets the progressListener.
     * 
     * @param progressListener
     *            to set progressListener.
     */
    public void setProgressListener(final OnCountChangedListener progressListener) {

        this.progressListener = progressListener;

    }

    /**
     * Resets the VPN request state.
     */
    public void resetRequestState() {

        this.vpnRequestState = VpnRequestState.CONNECT_VPN;
        Logger.log("CheckRunningProcessTimer", "mVpnRequestState set in connect.");

    }

    /**
     * starting the timer.
     */
    public void startTimer() {
        // Cancels any earlier schedule so repeated starts do not run two pollers; this also resets
        // vpnRequestState and timerActive and triggers an analytics upload.
        stopTimer();
        // overlayManager is only set in initialize, so initialize must have run before this.
        overlayManager.showNotification(false);
        // A delay of 0 runs the first tick at once.
        timerFuture = timerExecutor.scheduleAtFixedRate(new ProcessCheckRunnable(this), timerDelayMs,
                timerPeriodMs, TimeUnit.MILLISECONDS);
    }

    private AppCheckResult checkForegroundApp(final String topAppName) {
        return useUsageStats ? checkUsageStatsApp(topAppName) : checkRunningProcesses(topAppName);
    }

    /**
     * Checks the foreground app and reports whether a sponsored app is running.
     */
    @SuppressWarnings("deprecation")
    final void pollTopApp() {
        // An empty or null package name skips the whole tick, so no result is posted and the
        // handler state stays as it was.
        String topAppName = Utils.getForegroundPackageName(this.context);

        if (!TextUtils.isEmpty(topAppName)) {
            rewardManager.checkPackageAsync(topAppName, false);
            // Checks if sponsor notification has to be enabled/disabled
            this.updateSponsorNotification(topAppName);
            AppCheckResult check = checkForegroundApp(topAppName);
            if (check != null) {
                boolean sponsored = check.isSponsored;

                // Only a sponsored match moves the request state. In process-scan mode the match
                // can be a background process.
                if (sponsored) {
                    updateVpnRequestState();
                }

                // Handed to resultHandler so the UI and VPN decisions run on its Looper thread
                // rather than on the executor thread.
                this.sendAppStateMessage(check.isSponsored, check.packageName, topAppName, check.isForeground);
            }
        }
    }

    private void sendAppStateMessage(final boolean appSponsored, final String sponsoredPackageName,
            String topPackageName, boolean isForeground) {
        // A message goes out on every tick that has a top app, sponsored or not; for a
        // non-sponsored result the handler only hides the notification.
        Message message = new Message();
        Bundle bundle = new Bundle();
        if (appSponsored) {
            String value = Utils.getApplicationName(context, sponsoredPackageName);
            bundle.putString("packagename", sponsoredPackageName);
            bundle.putString("key_top_package_name", topPackageName);
            bundle.putString("key_app_name", value);
            bundle.putBoolean("key_is_sponsored_app", true);
            bundle.putBoolean("key_is_foreground_app", isForeground);
            // A sponsored app running in the background clears the remembered names, so its next
            // return to the foreground counts as a new launch.
            if (!isForeground) {
                lastAppName = "";
                lastTopAppName = "";
            }
        } else {

            // With no sponsored app running, the dialog flags are cleared so the next launch is
            // classified afresh by handleAppLaunch.
            resetLaunchFlags();
            lastAppName = "";
            lastTopAppName = "";
            bundle.putBoolean("key_is_sponsored_app", false);

        }

        message.setData(bundle);
        resultHandler.sendMessage(message);
    }

    @SuppressLint("NewApi")
    private AppCheckResult checkUsageStatsApp(final String topAppName) {
        // Only the top app is checked in this mode, so a sponsored result is always marked as
        // foreground.
        AppCheckResult result = new AppCheckResult();
        boolean appSponsored = isSponsoredApp(topAppName);
        if (appSponsored) {
            result.isSponsored = appSponsored;
            result.packageName = topAppName;
            result.isForeground = true;
        }
        return result;
    }

    private AppCheckResult checkRunningProcesses(final String topAppName) {
        AppCheckResult result = new AppCheckResult();

        // Keeps the last sponsored process seen, unless one of them is the top app, which ends the
        // scan. Example: sponsored A in the background and sponsored B on top gives B with
        // isForeground true; A alone gives A with isForeground false.
        for (ActivityManager.RunningAppProcessInfo process : ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            // Only the first package of each process is matched against the sponsored list.
            String pkgName = process.pkgList[0];
            boolean appSponsored = isSponsoredApp(pkgName);
            if (appSponsored) {
                result.isSponsored = appSponsored;
                result.packageName = pkgName;
                result.isForeground = topAppName.equalsIgnoreCase(result.packageName);
                if (result.isForeground) {
                    break;
                }

            }
        }
        return result;
    }

    private void updateSponsorNotification(final String topAppName) {
        // Sessions are chosen in order: own package gives FREEWAY, a sponsored app gives OFFER
        // only while the VPN is connected (otherwise the session ends), an app with a reward gives
        // REWARD, and anything else ends the session.
        if (this.packageName.equalsIgnoreCase(topAppName)) {
            sponsorNotifier.startSession(topAppName, SessionType.FREEWAY);
        } else if (isSponsoredApp(topAppName)) {
            if (RequestCallback.getConnectionState() == VpnState.CONNECTED) {
                sponsorNotifier.startSession(topAppName, SessionType.OFFER);
            } else {
                sponsorNotifier.endSession();
            }

        } else if (rewardManager.getReward(topAppName) != null) {
            sponsorNotifier.startSession(topAppName, SessionType.REWARD);
        } else {
            sponsorNotifier.endSession();
        }
    }

    private boolean isSponsoredApp(final String appPackageName) {
        // A null package list means no app counts as sponsored.
        return AppUtils.getPackageNames() != null && AppUtils.getPackageNames().contains(appPackageName);
    }

    /**
     * Moves to a connecting request when connected, else resets the state unless
     * the VPN is connecting or connected.
     */
    private void updateVpnRequestState() {
        // Example: with the network up and the state CONNECT_VPN, it becomes CONNECTING_REQUEST.
        // With REQUEST_SENT while the VPN is CONNECTING, nothing changes. With REQUEST_SENT and
        // the VPN disconnected, it returns to CONNECT_VPN and is retried on a later tick.
        if (NetworkStateChecker.isConnected() && this.vpnRequestState == VpnRequestState.CONNECT_VPN) {
            this.vpnRequestState = VpnRequestState.CONNECTING_REQUEST;
        } else if (RequestCallback.getConnectionState() == VpnState.CONNECTING || RequestCallback.getConnectionState() == VpnState.CONNECTED) {
            ;
        } else {
            this.vpnRequestState = VpnRequestState.CONNECT_VPN;
        }
    }

    private void resetLaunchFlags() {
        Utils.DialogFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(false);
        Utils.DialogFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(false);
        Utils.DialogFlag.IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED.setEnabled(false);

        Utils.DialogFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);

    }

    /**
     * Sets campaign/app/package for analytics.
     * 
     * @param sponsoredPackageName
     *            target package.
     */
    final void loadCampaignInfo(final String sponsoredPackageName) {
        // Fills the static campaign fields of FreewayManageTimerService from the VPN profile for
        // the package; when there is no profile they are set to 0 and null, so values from an
        // earlier app are not left behind.
        if (null != RequestCallback.getProfiles() && null != RequestCallback.getProfiles().get(sponsoredPackageName)) {
          UsageSession request = (UsageSession) RequestCallback.getProfiles().get(sponsoredPackageName);
          FreewayManageTimerService.appId = request.getUid();
          FreewayManageTimerService.campaignId = request.getContentId();
          FreewayManageTimerService.packageName = sponsoredPackageName;
        } else {
          FreewayManageTimerService.appId = 0;
          FreewayManageTimerService.campaignId = 0;
          FreewayManageTimerService.packageName = null;
        }
    }

    final void restartVpn() {
        VpnState state = RequestCallback.getConnectionState();

        Logger.log("CheckRunningProcessTimer", "CheckRunningProcessTimer restartVpn is called." + state.toString());

        // A connected VPN is disconnected first, and the pending flag lets update relaunch
        // DummyActivity afterwards. During CONNECTING or DISCONNECTING nothing is done; in other
        // states DummyActivity is launched at once.
        if (VpnState.CONNECTED == state) {
            reconnectPending = true;
            RequestCallback.disconnectVpn();
        } else if (state != VpnState.CONNECTING && state != VpnState.DISCONNECTING) {
            this.launchDummyActivity();
        }
    }

    /**
     * Relies on dialogFlags.
     * 
     * @param appPackageName
     *            target package.
     */
    final void handleAppLaunch(final String appPackageName) {
        // A null package is ignored. If the cancel flag is set, it and the OK flag are cleared. An
        // internal launch clears the internal and OK flags. A set OK flag is cleared. Otherwise an
        // external-launch event is tracked unless the system-dialog-continue flag is set, and that
        // flag is then cleared.
        if (null != appPackageName) {
            if (!Utils.DialogFlag.IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED.isEnabled()) {

                if (!Utils.DialogFlag.IS_APP_INTERNAL_LAUNCH.isEnabled()) {
                    if (Utils.DialogFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.isEnabled()) {
                        Utils.DialogFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(false);

                    } else {
                        if (!Utils.DialogFlag.IS_SYSTEM_DIALOG_CONTINUE.isEnabled()) {
                            EventTracker tracker = ServiceLocator.get(EventTracker.class);
                            int appId = 0;
                            int campaignId = 0;
                            if ((null != RequestCallback.getProfiles() && null != RequestCallback.getProfiles().get(
                                    appPackageName))) {
                              UsageSession request = (UsageSession) RequestCallback.getProfiles().get(appPackageName);
                              appId = request.getUid();
                              campaignId = request.getContentId();
                            }
                            Map<String, Object> eventData = new HashMap<String, Object>();

                            // The campaign, app and package keys are added only when both ids are
                            // non-zero; otherwise the event is still tracked with an empty map.
                            if (appId != 0 && campaignId != 0) {
                                eventData.put(EventKey.campaignId.toString(), String.valueOf(campaignId));
                                eventData.put(EventKey.appId.toString(), String.valueOf(appId));
                                eventData.put(EventKey.packageName.toString(), appPackageName);

                            }
                            tracker.track(EventType.APP_LAUNCH_FROM_EXTERNAL, eventData);

                        }
                        Utils.DialogFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);

                    }
                } else {
                    Utils.DialogFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(false);
                    Utils.DialogFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(false);
                }

            } else {
                Utils.DialogFlag.IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED.setEnabled(false);
                Utils.DialogFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(false);

            }
        }

    }

    final void launchNotifyActivity() {
        Intent i = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity, and
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.setComponent(new ComponentName(context.getPackageName(), TransparentNotifyActivity.class.getName()));
        i.putExtra("appName", currentAppName);
        context.startActivity(i);
    }

    /**
     * sets the lastAppName.
     * 
     * @param lastAppName
     *            the app name
     */
    public void setLastAppName(final String lastAppName) {

        this.lastAppName = lastAppName;
    }

    private void launchDummyActivity() {
        userSettings = ServiceLocator.get(AppSettings.class);
        Intent intent = new Intent();
        // Started from restartVpn when the VPN is idle, and from update once a pending reconnect's
        // disconnect has finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        intent.setComponent(new ComponentName(this.context.getPackageName(), DummyActivity.class.getName()));
        context.startActivity(intent);
    }

    /**
     * Stop top app checking.
     */
    public void stopTimer() {
        Logger.debug("CheckRunningProcessTimer", "stopTimer called");
        progressListener = null;

		if (timerFuture != null) {
			// cancel(true) interrupts a running tick, including the one that calls this when the
			// auth token is empty. If cancel returns false, the future is kept and a later stop
			// tries again.
			boolean cancelled = timerFuture.cancel(true);

			if (cancelled) {
				Logger.log("CheckRunningProcessTimer", "timer stopped");
				timerFuture = null;
			}
		}

        // Resetting timerActive makes the first tick of the next start report 0 again.
        vpnRequestState = VpnRequestState.CONNECT_VPN;
        timerActive = false;
        // overlayManager is only set in initialize, hence the null check.
        if (overlayManager != null) {
            overlayManager.cancelNotification();
        }

        // Uploads pending immediate events and resets the analytics timer whenever polling stops.
        analyticsTracker.scheduleUpload(DispatchMode.ImmediateEvents);
        analyticsTracker.resetTimer();

    }

    /**
     * CheckRunningProcessTimer.
     * 
     * @param cntxt
     *            app context
     */
    public CheckRunningProcessTimer(final Context cntxt) {
        // The no-argument Handler constructor needs a Looper on the current thread, so this
        // constructor must run on a thread that has one, such as the main thread.
        resultHandler = new ProcessResultHandler(this);
        refreshHandler = new RefreshHandler(this);
        timerExecutor = new ScheduledThreadPoolExecutor(poolSize);

        context = cntxt;
        sponsorNotifier = new SessionTracker(context);
        packageManager = context.getPackageManager();

        appMode = AppUtils.getOwnUid(context);
        packageName = context.getPackageName();

        // Fixed for the lifetime of the instance; see checkForegroundApp.
        useUsageStats = Utils.isUsageStatsSupported();

    }

    @Override
    public void initialize() {
        // Everything set up here is used by each tick, so this must run before startTimer.
        this.overlayManager = SponsoredNotifier.getInstance(this.context);

        Logger.log("CheckRunningProcessTimer", "CheckRunningProcessTimer init is called");
        // Subscribe for VPN state changes
        StatusNotifyManager.getInstance().addObserver(this);

        userSettings = ServiceLocator.get(AppSettings.class);
        rewardManager = ServiceLocator.get(RewardCompletionTracker.class);
        requestFlow = new WebApiCalls.RequestOptions(userSettings, true, false);

        offerManager = ServiceLocator.get(CatalogManager.class);
        analyticsTracker = ServiceLocator.get(EventTracker.class);
        // Reward completions arrive in onRewardEarned.
        rewardManager.setListener(this);
    }

    /**
     * Used when the VPN connects but no auth token is stored.
     */
    private void stopAndDisconnect() {
        stopTimer();
        if (VpnState.CONNECTED == RequestCallback.getConnectionState()) {
            RequestCallback.disconnectVpn();
        }
    }

    /**
     * To show a toast when the sponsored app is on top.
     * 
     * @param appName
     *            app name
     */
    public void showSponsoredToast(final String appName) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, since the view is owned by the Toast.
        View customToast = layoutInflater.inflate(R.layout.sponsored_data_custom_toast, null,
                false);

        // With an empty name the layout's own text is left unchanged.
        if (!TextUtils.isEmpty(appName)) {
            TextView text = (TextView) customToast
                    .findViewById(R.id.free_sponsored_data_text);

            text.setText(String.format(context.getString(R.string.free_sponsor_data_with_sponsored_name_text),
                    appName));
        }
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(customToast);
        toast.show();
        // Clears the name so a later result sets it afresh.
        currentAppName = "";

    }

    @Override
    public void update(final Observable observable, final Object data) {

        // A null notification is ignored; anything else must be a VpnState, or the cast throws.
        if (data != null) {
            VpnState state = (VpnState) data;

            Logger.log("CheckRunningProcessTimer",
                    "CheckRunningProcessTimer update is called." + state.toString());
            Logger.log("CheckRunningProcessTimer",
                    "onVpnStateChanged callback method of CheckRunningProcessTimer is called.");

            // Forget the app names shown last
            lastTopAppName = "";
            lastAppName = "";

            // CONNECTED with a stored auth token marks the request CONNECTED, and without a token
            // the timer stops and the VPN is disconnected. CONNECTING and DISCONNECTING do nothing
            // more, and any other state completes a pending reconnect by launching DummyActivity
            // once.
            switch (state) {
                case CONNECTED:
                    String authToken = userSettings.getString(ConfigKey.APP_AUTH_TOKEN, true);
                    if (!TextUtils.isEmpty(authToken)) {
                        vpnRequestState = VpnRequestState.CONNECTED;
                    } else {
                        stopAndDisconnect();
                    }
                    break;
                default:
                    if (state == VpnState.DISCONNECTING || state == VpnState.CONNECTING) {
                        break;
                    }

                    if (reconnectPending) {
                        reconnectPending = false;
                        this.launchDummyActivity();
                    }

                    break;
            }
        }
    }

    /**
     * cancelling session notification.
     */
    public void clearSponsorNotification() {
        sponsorNotifier.endSession();
    }

    @Override
    public void onRewardEarned(RewardInfo reward) {
        // A null reward is ignored. A CPA_DATA reward ends the session, and any other type
        // restarts a REWARD session for its package.
        if (reward != null) {
            Map<String, Object> eventData = new HashMap<String, Object>();
            eventData.put(EventKey.campaignId.toString(), String.valueOf(reward.rewardId));
            analyticsTracker.track(EventType.REWARD_USE_COMPLETION_SENT, eventData);
            if (reward.rewardType == RewardType.CPA_DATA) {
                sponsorNotifier.endSession();
            } else {
                sponsorNotifier.startSession(reward.packageName, SessionType.REWARD);
            }
            showRewardCompletionMessage(reward.packageName);

        }
    }

    private void showRewardCompletionMessage(String packageName) {
        String rewardMessage;
        // Expects the tracker to still hold a reward for the package; the result is used without a
        // null check.
        RewardInfo rewardInfo = rewardManager.getReward(packageName);
        RewardType reward = rewardInfo.rewardType;
        // No campaign found means no message is shown.
        Campaign campaign = offerManager.findCampaign(rewardInfo.rewardId, true, false);
        if (null != campaign) {
            String rewardObjectName = campaign.getRewardLabel();
            String rewardStatus = campaign.getContent().getName();
            String thresholdLabel = campaign.getThresholdLabel();
            // Time- and data-based messages take three arguments (reward label, threshold, content
            // name); all other types take two.
            if (reward == RewardType.CPA_TIME) {
                rewardMessage = String.format(
                        Utils.getStringResource(R.string.cpa_time_based_reward_completion_message),
                        rewardObjectName, thresholdLabel, rewardStatus);
            } else if (reward == RewardType.CPA_DATA) {
                rewardMessage = String.format(
                        Utils.getStringResource(R.string.cpa_data_based_reward_completion_message),
                        rewardObjectName, thresholdLabel, rewardStatus);
            } else {
                rewardMessage = String.format(
                        Utils.getStringResource(R.string.cpa_based_reward_completion_message),
                        rewardObjectName, rewardStatus);

            }
            Intent intent = new Intent();
            intent.setAction("com.meltario.open.reward.completed.message.activity");
            intent.putExtra("reward_completion_message", rewardMessage);

            PackageManager packageManager = context.getPackageManager();
            // The message is shown only if some activity handles the action and the rewarded
            // package is in the foreground.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0 && Utils.isPackageInForeground(context, packageName)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            }
        }
    }
}
