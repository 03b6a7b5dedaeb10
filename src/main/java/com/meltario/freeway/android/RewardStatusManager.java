/*
 * Polls the server on a repeating schedule for the status of claimed rewards. startPolling
 * schedules pollHandler through the TaskScheduler, and its callback, RewardStatusMessageHandler,
 * either fetches status for the claimed ids or stops polling. initialize must run before
 * startPolling or fetchRewardStatus, since it looks up the scheduler, settings and catalog
 * service.
 */
package com.meltario.freeway.android;

import android.os.Handler;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.catalog.WebApiCalls;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RewardStatusManager implements ServiceLocator.ServiceModule {

	CatalogManager rewardService;
	AppSettings settings;

	private Handler pollHandler = new Handler(new RewardStatusMessageHandler(
			this));
	private ScheduledFuture<?> pollFuture;
	private TaskScheduler scheduler;
	private boolean polling;

	/**
	 * Created on the thread that constructs the manager, and Android requires that thread to have
	 * a Looper.
	 */
	private final Handler handler = new Handler();

	@Override
	public void initialize() {
		rewardService = (CatalogManager) ServiceLocator
				.get(CatalogManager.class);
		settings = (AppSettings) ServiceLocator
				.get(AppSettings.class);
		scheduler = (TaskScheduler) ServiceLocator
				.get(TaskScheduler.class);
	}

	/**
	 * Cancels any earlier schedule first so that only one poll loop runs. It then polls at once
	 * and every 30 seconds in debug builds, or every 1800 seconds (30 minutes) otherwise. polling
	 * is set only if the scheduler returned a future.
	 */
	public void startPolling() {
	    int initialDelay = 0;
		long delay = 30;

		// delay is given in seconds
		if (!AppUtils.isDebugBuild()) {
			delay = 1800;
		}

		if (pollFuture != null) {
			pollFuture.cancel(true);
		}

		pollFuture = scheduler.scheduleAtFixedRate(pollHandler, initialDelay,
				(int) delay, TimeUnit.SECONDS);

		if (pollFuture != null) {
			polling = true;
		}
	}

	/**
	 * polling is cleared only when a schedule exists, so calling this before startPolling leaves
	 * the flag unchanged.
	 */
	public void stopPolling() {
		if (pollFuture != null) {
			polling = false;
			pollFuture.cancel(true);
		}
	}

	public boolean isPolling() {
		return polling;
	}

	/**
	 * packageNames is the claimed-ids string from the catalog, and the callback is given this
	 * manager's handler.
	 */
	public void fetchRewardStatus(String packageNames) {
		try {
            AlertHelper alertHelper = null;
			if (SponsoredDataApplication.currentActivity != null) {
				alertHelper =  SponsoredDataApplication.currentActivity.errorHandler;
			}

			WebApiCalls.getRewardStatus(new RewardStatusCallback(
					this, handler,
					alertHelper, SponsoredDataApplication.currentActivity, true), packageNames, new WebApiCalls.RequestOptions(
					settings, true, false), true);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
