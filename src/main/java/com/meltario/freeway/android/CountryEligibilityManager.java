/*
 * Stores eligibility, reward and country-support flags from server JSON in AppSettings. While the
 * country is unsupported, it keeps a repeating timer that fetches eligibility again. updateRefresh
 * and startIfNeeded start the timer, whose ticks reach AuthTokenCallback through callbackHandler;
 * each tick calls either fetchEligibility or stopRefresh. initialize must run before the handle
 * and refresh methods, since they use the services it looks up.
 */
package com.meltario.freeway.android;

import android.os.Handler;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.catalog.WebApiCalls.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tracks country support and reward eligibility, re-checking country support on a timer */
public class CountryEligibilityManager implements ServiceLocator.ServiceModule {
	/**
	 * Posts campaign refreshes and ScheduleUpdateRunnable on the constructing thread's Looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Receives the scheduler's tick messages and routes them to AuthTokenCallback.
	 */
	private Handler callbackHandler = new Handler(new AuthTokenCallback(this));

	private ScheduledFuture<?> refreshTask;
	/**
	 * True from startRefresh until stopRefresh; stops startIfNeeded and unforced updateRefresh
	 * from scheduling a second timer.
	 */
	private boolean refreshScheduled;
	AppSettings prefs;
	CatalogManager statusHub;
	private TaskScheduler scheduler;
	
	public CountryEligibilityManager() {
		
	}
	
	@Override
	public void initialize() {
		prefs = ServiceLocator.get(AppSettings.class);
		statusHub = ServiceLocator.get(CatalogManager.class);
		scheduler = ServiceLocator.get(TaskScheduler.class);
	}
	
	/**
	 * Turns the eligibilityLogicType array into a list string; for example, [2, 5] becomes "[2,
	 * 5]" and sets the availability flag to true. Non-numeric entries become 0. A missing array
	 * leaves the string null and the flag false. With updatePrefs, missing keys count as true.
	 * Without it, the stored array is rewritten, and FreewaySDKManager asked to reload types, only
	 * when both arrays exist and differ.
	 */
	public void handleEligibility(JSONObject jobj, boolean updatePrefs) {


		JSONArray arrJSon = jobj.optJSONArray("eligibilityLogicType");
		String arrAsString = null;
		int arrLength = 0;
		if(arrJSon != null){
			arrLength = arrJSon.length();
			List<Integer> eligibilityLogicType = new ArrayList<Integer>();
			for(int i=0; i<arrLength; i++){
				Integer eachInteger = Integer.valueOf(i);
				Integer value = arrJSon.optInt(eachInteger);
				eligibilityLogicType.add(value);
			}
			arrAsString = eligibilityLogicType.toString();
		}
		// Written on both branches, even when updatePrefs is false.
		prefs.put(AppSettings.ConfigKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, (arrLength > 0)?true : false, true);

		if(updatePrefs) {
			prefs.put(AppSettings.ConfigKey.IS_REWARD_ENABLED, jobj.optBoolean("isRewardEnabled",true),true);
			prefs.put(AppSettings.ConfigKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, arrAsString,true);	
			prefs.put(AppSettings.ConfigKey.IS_COUNTRY_SUPPORTED, jobj.optBoolean("isCountrySupported",true),true);
			// Sets the reward-only marker when the country is supported, rewards are enabled and
			// no logic types are present; nothing here resets it to false.
			if(prefs.getBoolean(AppSettings.ConfigKey.IS_COUNTRY_SUPPORTED, true) &&
					prefs	.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true) &&
					!prefs.getBoolean(AppSettings.ConfigKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
				prefs.put(AppSettings.ConfigKey.WAS_REWARD_ONLY_ENABLED, true,true);
			}
		} else {
			String jsonString = prefs.getString(AppSettings.ConfigKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, true);
			// Needs both values: with no stored array or no array in this response, nothing
			// changes.
			if(jsonString != null && arrAsString != null){
				if(!arrAsString.equals(jsonString)){
					prefs.put(ConfigKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, arrAsString, true);
					FreewaySDKManager sclientManager = ServiceLocator.get(FreewaySDKManager.class);
					sclientManager.getEligibilityLogicTypes();
				}
			}
		}
	}

	/**
	 * Acts only when the value changes; a missing key counts as supported. The timer is then
	 * re-evaluated without forcing.
	 */
	public void handleCountrySupport(JSONObject jobj) {
		if (prefs.getBoolean(AppSettings.ConfigKey.IS_COUNTRY_SUPPORTED, true) != jobj.optBoolean("isCountrySupported",true)) {
			prefs.put(ConfigKey.IS_COUNTRY_SUPPORTED, jobj.optBoolean("isCountrySupported",true), true);
			updateRefresh(false);
		}
	}

	/**
	 * On a change, campaigns are refreshed only while the country is supported.
	 */
	public void handleRewardEnabled(JSONObject jobj) {
		if (prefs.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true) != jobj.optBoolean("isRewardEnabled",true)) {
			prefs.put(ConfigKey.IS_REWARD_ENABLED, jobj.optBoolean("isRewardEnabled",true), true);
			if(prefs.getBoolean(ConfigKey.IS_COUNTRY_SUPPORTED, true))
				statusHub.refreshCampaigns(handler);
		}
	}

	/**
	 * Supported: the timer stops and the catalog refreshes now. Unsupported: the timer starts
	 * unless one is already scheduled, and force restarts it anyway.
	 */
	public void updateRefresh(final boolean force) {
		if(prefs.getBoolean(ConfigKey.IS_COUNTRY_SUPPORTED, true)) {
			stopRefresh();
			statusHub.refreshImmediately();
		} else {
			if (!refreshScheduled || force)
				startRefresh();
		}
	}

	private void startRefresh() {
		statusHub.cancelRefresh();
		statusHub.refreshCampaigns(handler);
		// 24 * 60 * 60 = 86400 seconds (one day) in production, 30 seconds otherwise.
		final long delay =  AppUtils.isProduction() ? 24 * 60 * 60 : 30;
		// The previous task is cancelled so that only one timer stays active.
		if (refreshTask != null)
			refreshTask.cancel(true);
		refreshScheduled = true;
		refreshTask = scheduler.schedule(callbackHandler, 0, (int) delay, TimeUnit.SECONDS);
	}
	
	public void startIfNeeded() {
		if (!prefs.getBoolean(ConfigKey.IS_COUNTRY_SUPPORTED, true)
				&& !refreshScheduled) {
			startRefresh();
		}
	}

	/**
	 * Clears the flag even when no task exists, so a later startIfNeeded can start a new timer.
	 */
	public void stopRefresh() {
		refreshScheduled = false;
		if (refreshTask != null)
			refreshTask.cancel(true);
	}
	/**
	 * Sends the country-support request with an EligibilityCallback and no handler; an
	 * interruption is printed and the fetch is dropped.
	 */
	public void fetchEligibility() {
		try {
			WebApiCalls.checkCountrySupport(
					new EligibilityCallback(this, null, SponsoredDataApplication.currentActivity
							== null ? null : com.meltario.freeway.android.SponsoredDataApplication.currentActivity.errorHandler,
							SponsoredDataApplication.currentActivity, true), new RequestOptions(prefs, true,false), true);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}
	final void scheduleUpdate() {
		handler.post(new ScheduleUpdateRunnable(this));
	}
}
