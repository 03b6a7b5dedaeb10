package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.core.lib.app.ContextProvider;
import com.core.lib.net.WebResponse;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.lib.http.model.ResponseStatus;
import com.core.lib.service.ServiceLocator;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Class used to verify eligibility. This class is abstract and extending classes must implement the verification.
 */
public abstract class EligibilityVerifier implements OperatorAction {
    private static final String TAG = BuildInfo.userAgent + StringUtils.normalize("");
    protected ConfigStore serviceClient = ServiceLocator.get(ConfigStore.class);
    protected ListenerRegistry callback;
    EligibilityStatus currentStatus = EligibilityStatus.NOT_ELIGIBLE;
    private EligibilityStatus lastStatus = currentStatus;
    private ScheduledFuture<?> refreshFuture;
    private final Handler handler;
    StatusListener listener;
    private NetworkStateManager networkManager = ServiceLocator.get(NetworkStateManager.class);
    private boolean networkCheckEnabled;
    protected ModeListener modeListener;
    protected VerifierHook verifierHook;
    protected VerifierStatusListener resultListener;
    private int poolSize = 1;
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(poolSize);
    private boolean runImmediately;

    /**
     * Constructor that sets dependencies for the verifier.
     * @param handler Handler to allow callbacks to be posted to the main thread.
     * @param callback Callback interface for posting results.
     * @param networkCheckEnabled Identifies if network connectivity should be checked when determining eligibility.
     * @param modeListener Called when the mode changes.
     */
    protected EligibilityVerifier(Handler handler, ListenerRegistry callback, boolean networkCheckEnabled, ModeListener modeListener, VerifierHook verifierHook, VerifierStatusListener resultListener) {
        this.handler = handler;
        this.callback = callback;
        this.callback.addListener(this);
        this.networkCheckEnabled = networkCheckEnabled;
        this.modeListener = modeListener;
        this.verifierHook = verifierHook;
        this.resultListener = resultListener;
    }

    /**
     * Sets if network connectivity is considered in determining eligibility.
     * @param networkCheckEnabled True if network connectivity should be checked, false otherwise.
     */
    protected void setNetworkCheckEnabled(boolean networkCheckEnabled) {
        if (this.networkCheckEnabled != networkCheckEnabled) {
            this.networkCheckEnabled = networkCheckEnabled;
            postStatus(lastStatus, true);
        }
    }

    /**
     * Gets the last determined eligibility status.
     * @return {@link EligibilityStatus Eligibility} status.
     */
    protected EligibilityStatus getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Releases resources.
     * Removes listeners from callback registry, stops polling, and calls {@link com.meltario.freewaysdk.android.EligibilityVerifier#onRelease() onRelease()} to allow subclasses to release resources.
     */
    protected final void release() {
        stopPolling();

        callback.removeListener(this);
        callback = null;
        listener = null;

        scheduler.shutdownNow();

        onRelease();
    }

    /**
     * Sets the listener for receiving results and status updates.
     * @param statusListener Listener to post results and status updates.
     */
    public void setListener(StatusListener statusListener) {
        listener = statusListener;
    }

    public void removeListener(StatusListener listener) {
        this.listener = null;
    }

    /**
     * Reschedules polling to recalculate timer with a possible moving timeout value.
     * <br>Timeout value is stored in {@code ConfigStore} keyed by {@link ConfigStore.ConfigKey#VERIFIER_TIMER VERIFIER_TIMER}.
     */
    private void restartPolling(boolean runImmediately) {
        cancelRefresh();
        schedulePolling(runImmediately);
    }

    /**
     * Schedules repeating task on an interval determined by the polling timer.
     */
    private void schedulePolling(boolean runImmediately) {
        this.runImmediately = runImmediately;
        int interval = serviceClient.getInt(ConfigStore.ConfigKey.VERIFIER_TIMER);
        if(interval <= 0) {
            interval = NetworkTimeouts.getTimeout();
        }

        int startInterval = this.runImmediately ? 0 : interval; //Determine if task should run immediately (0 delay) or at end of first interval.

        refreshFuture = scheduler.scheduleAtFixedRate(createTask(), startInterval, interval, TimeUnit.SECONDS); //Schedule repeating task.
    }

    protected void startPolling(boolean runImmediately) {
        restartPolling(runImmediately);
    }

    protected void stopPolling() {
        cancelRefresh();
    }

    /**
     * Stops the repeating polling task.
     */
    private void cancelRefresh() {
        if(refreshFuture != null) { //Check for active future.
            if(refreshFuture.cancel(true)) { //Cancel repeating task.
                refreshFuture = null; //Clear future after successful cancellation.
            }
        }
    }

    /**
     * Reschedules the polling job.
     */
    @Override
    public void execute() {
        Logger.log(TAG, "", getLogTag());
        startPolling(runImmediately);
    }

    /**
     * Called by verifier to report currentStatus.
     * @param status Eligibility status.
     * @param suppress If true, the status is not stored as the last determined status.
     * @param types Array of errors that occurred during verification.
     */
    protected final void postStatus(EligibilityStatus status, boolean suppress, ErrorCode... types) {
        if (!suppress) {
            lastStatus = status;
        }

        if (networkCheckEnabled && networkManager.getCurrentConnection(ContextProvider.getContext()).getState() != NetworkStateManager.ConnectivityState.CONNECTED) {
            currentStatus = EligibilityStatus.NOT_ELIGIBLE; // Network check enabled and not connected counts as not eligible
        } else {
            currentStatus = status;
        }

        // Post eligibility status to main thread
        handler.post(new ResultDispatcher(this, types)); //Create and post a runnable that executes on the main thread.
    }

    /**
     * Reports a result to the {@link com.meltario.freewaysdk.android.EligibilityManager EligibilityManager} to be stored.
     * @param result Result to be stored.
     */
    protected final void reportResult(EligibilityResult result) {
        EligibilityManager mgr = ServiceLocator.get(EligibilityManager.class);
        if(mgr != null) {
            mgr.onVerifierResult(result);
        }
    }

    /**
     * Handles the response from a HTTP call to the API.
     * @param response Response to be handled.
     */
    protected final synchronized void handleResponse(WebResponse<JSONObject> response) {
        if (response.statusCode == 401) { //HTTP 401 UNAUTHORIZED
            stopPolling(); //Stop polling for result verification.
            callback.startEligibilityProcess(null);
        } else if (response.statusCode == 403) { //HTTP 403 FORBIDDEN
            postStatus(EligibilityStatus.NOT_ELIGIBLE, false);
        } else if (response.status == ResponseStatus.ERROR) {
            postStatus(EligibilityStatus.VERIFICATION_ERROR, false, ErrorCode.UNKNOWN);
        } else {
            postStatus(EligibilityStatus.VERIFICATION_ERROR, false, StringUtils.toErrorCode(response.statusCode, (ApiError) response.error));
        }
    }

    /**
     * Abstract method called by the verifier to attempt verification. Extending classes should implement their verification logic within this task.
     * @return Runnable task for verification.
     */
    protected abstract Runnable createTask();

    /**
     * Called when the verifier is released.
     */
    protected abstract void onRelease();

    /**
     * Returns a name for logging.
     * @return Name to be used for logging.
     */
    protected abstract String getLogTag();

    /**
     * Interface for listening to status updates during verification.
     */
    protected interface StatusListener {
        /**
         * Called when the status is determined or updated.
         * @param status Eligibility status.
         * @param types Array of errors that occurred during verification.
         */
        void onResult(EligibilityStatus status, ErrorCode... types);
    }

    /**
     * Enumeration of possible eligibility statuses.
     */
    public static enum EligibilityStatus {
        ELIGIBLE,
        NOT_ELIGIBLE,
        VERIFICATION_ERROR
    }
}
