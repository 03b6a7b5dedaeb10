package com.meltario.vpn.base;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the subclass runnable on a single-thread scheduler, the first time immediately and then
 * every 60 seconds, and reports results to one listener.
 */
abstract class EligibilityVerifier {

    public interface StateListener {
        public void onStateChanged(EligibilityVerifier.ManifestState newState, String reason);
    }

    public enum ManifestState {
        MANIFEST_VERIFIED,
        MANIFEST_FORCE_VERIFIED,
        MANIFEST_NOT_VERIFIED,
        MANIFEST_VERIFY_ERROR/**** Indicates that there was an error trying to verify manifest.**/,
		MANIFEST_VERIFY_ERROR_TOKEN_EXPIRED /***Indicates that the token expired and the manifest does not verified.***/,
        MANIFEST_IDLE_STATE, MANIFEST_NO_STATE_INFO}


    private final Context context;
    private StateListener listener;
    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> scheduledTask;
    private final Handler handler;
    private final int intervalSeconds = 60;
    private int poolSize = 1;
    protected boolean forced;
    protected boolean enabled;
    private ManifestState state = ManifestState.MANIFEST_NOT_VERIFIED;

    public EligibilityVerifier(Context appContext) {
        executor = new ScheduledThreadPoolExecutor(poolSize);
        // new Handler() binds to the calling thread's looper, so the constructor must run on a
        // thread that has one.
        handler = new Handler();
        context = appContext;
    }

    /**
     * Allow to force determination of eligibility. When called with enable = true, forced
     * is cleared. A plain verification is used otherwise
     *
     * @param enable indicates if force enabled should be committed in eligibility verification.
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
        // enabled and forced are mutually exclusive; setting one to true clears the other.
        if (enabled) forced = false;
        // If change state, reset auto-check
        if (scheduledTask != null) restart();
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected void setListener(StateListener listen) {
        listener = listen;
    }

    protected void clearListener(StateListener listen) {
        listener = null;
    }

    /**
     * Stops any running check and starts to verify periodically the eligibility
     * status.
     */
    public void restart() {
        stop();
        schedule();
    }

    private void schedule() {
        if (executor.isShutdown()) executor = new ScheduledThreadPoolExecutor(poolSize);
        // The runnable executes on the executor thread, so notifyState and listener callbacks
        // arrive there, not on the main thread.
        scheduledTask = executor.scheduleAtFixedRate(createEligibilityRunnable(), 0, intervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Stops and cancel the eligibility check.
     * After calling stop() eligibility is not going to be checked anymore.
     */
    public void stop() {
        // cancel(true) interrupts a check that is running. If cancel returns false, the reference
        // is kept until the next schedule overwrites it.
        if (scheduledTask != null && scheduledTask.cancel(true))
            scheduledTask = null;
        executor.shutdown();
        state = ManifestState.MANIFEST_NO_STATE_INFO;
    }

    // a subclass must override this method to provide its custom runnable
    protected abstract Runnable createEligibilityRunnable();

    protected void notifyState(ManifestState manifestState, String error) {
        state = manifestState;
        // The listener is called synchronously on the thread that notifies.
        if (listener != null) listener.onStateChanged(manifestState, error);
    }

    public boolean isForced() {
        return forced;
    }

    /**
     * Marks the EligibilityVerifier as forced to discard eligibility checks.
     * When the verifier is marked as forced the eligibility check is ignored.
     *
     * @param forced indicates if the connection should ignore eligibility checks.
     *               A true value indicates that the connection will be performed even if the
     *               manifest is not verified. false value is to acknowledge the eligibility
     *               section, if manifest is not verified the connection will not be performed.
     */
    public void setForced(boolean forced) {
        this.forced = forced;
        // If change state, reset auto-check
        if (forced) enabled = false;
        if (scheduledTask != null) restart();
    }
}
