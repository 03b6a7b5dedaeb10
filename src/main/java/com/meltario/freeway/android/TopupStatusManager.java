/*
 * Polls the status of a pending top-up. startPolling hands pollHandler to TaskScheduler, each tick
 * reaches PollMessageCallback, and that calls requestTopupStatus. The request's callback passes
 * the result to CatalogManager. initialize must run before polling starts.
 */
package com.meltario.freeway.android;

import android.os.Handler;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.catalog.WebApiCalls;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TopupStatusManager implements ServiceLocator.ServiceModule {

    public static enum TopupStatus {
        PENDING, COMPLETED, ERROR
    }

    AppSettings settings;
    CatalogManager topupService;
    private TaskScheduler scheduler;
    private ScheduledFuture<?> pollTask;
    private boolean polling;
    /**
     * Both handlers bind to the looper of the thread that constructs the manager, so that thread
     * must have a looper.
     */
    private Handler pollHandler = new Handler(new PollMessageCallback(this));
    private final android.os.Handler mainHandler = new android.os.Handler();


    @Override
    public void initialize() {
        topupService = ServiceLocator.get(CatalogManager.class);
        settings = ServiceLocator.get(AppSettings.class);
        scheduler = ServiceLocator.get(TaskScheduler.class);
    }

    public boolean isPolling() {
        return polling;
    }

    public void startPolling() {
        // The interval is 30 seconds in debug builds and 1800 seconds (30 minutes) otherwise, and
        // the first tick has zero delay. Any earlier task is cancelled first, so only one schedule
        // runs.
        final long interval = (AppUtils.isDebugBuild() ? 30l : 1800l); // seconds

        if (pollTask != null){
            pollTask.cancel(true);
        }
        pollTask = scheduler.schedule(pollHandler, 0, (int) interval, TimeUnit.SECONDS);
        if (pollTask != null) {
            polling = true;
        }
    }

    public void stopPolling() {
        // polling changes only when a task exists, and pollTask keeps the cancelled future.
        if (pollTask != null) {
            polling = false;
            pollTask.cancel(true);
        }
    }

    public void requestTopupStatus(int topupId){
        Logger.log("Topup", "Topup Id requestTopupStatus" + topupId);
        try {
            WebApiCalls.getTopupStatus(new TopupStatusRequestCallback(this, mainHandler, SponsoredDataApplication.currentActivity == null ? null : SponsoredDataApplication.currentActivity.errorHandler,
                    SponsoredDataApplication.currentActivity, true, topupId), String.valueOf(topupId),
                    new WebApiCalls.RequestOptions(settings, true, false), true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
