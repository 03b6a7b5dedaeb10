package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.util.OnEventListener;
import com.meltario.freeway.android.util.ReferralModels;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Credits the running counter to the server balance. The bytes the counter earned
 * (EARNED_COUNTER_BALANCE_IN_BYTES) move to EARNED_BYTES_UPLOAD_IN_PROCCESS and are posted to
 * promoRewardConversionCallback (adapter RUNNING_COUNTER, earning in bytes). On success the new
 * BALANCE is stored and the bytes in process are cleared; on failure they go back to the counter.
 * Either way the listeners get onEvent(RUNNING_COUNTER) on the main thread.
 */
public class RewardTracker implements ServiceLocator.ServiceModule {

    private static final String TAG = "RewardTracker";

    private final List<OnEventListener> listeners = new CopyOnWriteArrayList<OnEventListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler tickHandler = new Handler(Looper.getMainLooper(), new SyncTick(this));
    private AppSettings settings;
    private TaskScheduler scheduler;
    private ScheduledFuture<?> syncTask;
    private boolean syncing;

    @Override
    public void initialize() {
        settings = ServiceLocator.get(AppSettings.class);
        scheduler = ServiceLocator.get(TaskScheduler.class);
    }

    public void addListener(OnEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** A screen showing the balance opens: the counter is credited now. */
    public void start() {
        syncEarnedBalance();
    }

    /** The screen closed: nobody is told any more. */
    public void stop() {
        listeners.clear();
    }

    /** Credits the counter periodically: every 30 s on debug builds, every 30 minutes otherwise. */
    public void startTracking() {
        final int interval = AppUtils.isDebugBuild() ? 30 : 1800;
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = scheduler.scheduleAtFixedRate(tickHandler, interval, interval, TimeUnit.SECONDS);
    }

    public void stopTracking() {
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
    }

    /**
     * Posts the counter's bytes, together with bytes left in process by an earlier attempt. With
     * nothing to credit the listeners are told next on the main thread (a screen calls this before
     * its views are bound); while a request runs nothing more is sent.
     */
    public synchronized void syncEarnedBalance() {
        if (syncing) {
            return;
        }
        long counterBytes = settings.getLong(ConfigKey.EARNED_COUNTER_BALANCE_IN_BYTES, true);
        long inProcess = settings.getLong(ConfigKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, true);
        long earning = counterBytes + inProcess;
        if (earning <= 0) {
            mainHandler.post(this::notifyListeners);
            return;
        }
        settings.putLong(ConfigKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, earning, true);
        settings.putLong(ConfigKey.EARNED_COUNTER_BALANCE_IN_BYTES, 0L, true);
        syncing = true;
        try {
            WebApiCalls.promoRewardConversionCallback(new SyncCallback(this, mainHandler,
                    SponsoredDataApplication.currentActivity == null ? null : SponsoredDataApplication.currentActivity.errorHandler,
                    SponsoredDataApplication.currentActivity), ReferralModels.RewardKind.RUNNING_COUNTER.name(),
                    String.valueOf(earning), new WebApiCalls.RequestOptions(settings, true, false), true);
        } catch (InterruptedException e) {
            Logger.logException(e);
            onSyncFinished(false, null);
        }
    }

    /** Runs on the main thread with the answer (null when there was none). */
    final synchronized void onSyncFinished(boolean success, JSONObject response) {
        syncing = false;
        long inProcess = settings.getLong(ConfigKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, true);
        if (success) {
            if (response != null && response.has("balance")) {
                settings.put(ConfigKey.BALANCE, response.optString("balance"), true);
            }
        } else {
            long counterBytes = settings.getLong(ConfigKey.EARNED_COUNTER_BALANCE_IN_BYTES, true);
            settings.putLong(ConfigKey.EARNED_COUNTER_BALANCE_IN_BYTES, counterBytes + inProcess, true);
        }
        settings.putLong(ConfigKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, 0L, true);
        notifyListeners();
    }

    private void notifyListeners() {
        for (OnEventListener listener : listeners) {
            listener.onEvent(ReferralModels.RewardKind.RUNNING_COUNTER);
        }
    }

    /** Each scheduled tick credits the counter. */
    static class SyncTick implements Handler.Callback {
        final RewardTracker owner;

        SyncTick(RewardTracker owner) {
            this.owner = owner;
        }

        @Override
        public boolean handleMessage(Message message) {
            if (message.what == TaskScheduler.MESSAGE_TICK) {
                owner.syncEarnedBalance();
                return true;
            }
            return false;
        }
    }

    /** Answer of one promoRewardConversionCallback request. */
    static class SyncCallback extends BaseNetworkCallback<JSONObject> {
        final RewardTracker owner;

        SyncCallback(RewardTracker owner, Handler handler, AlertHelper alertHelper, Activity activity) {
            super(handler, alertHelper, activity, false);
            this.owner = owner;
        }

        @Override
        protected void onSuccess(int responseCode, ApiResponse<JSONObject> response) {
            super.onSuccess(responseCode, response);
            Logger.log(TAG, "promoRewardConversionCallback: On Success");
            owner.onSyncFinished(true, response == null ? null : response.data);
        }

        @Override
        protected boolean onFail(int responseCode, ApiError error, ApiResponse<JSONObject> response) {
            Logger.log(TAG, "promoRewardConversionCallback: On Fail " + responseCode);
            owner.onSyncFinished(false, null);
            return super.onFail(responseCode, error, response);
        }

        @Override
        protected boolean onError(int responseCode, Exception e) {
            Logger.logException(e);
            owner.onSyncFinished(false, null);
            return super.onError(responseCode, e);
        }
    }
}
