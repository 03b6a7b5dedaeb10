/*
 * Handles the server's reply to a reward conversion URL for one package. On success it starts
 * reward-status polling, hands the reward to the tracker's listener and then drops the reward from
 * the tracker. On failure or error it clears the reward's in-process flag, so a later check can
 * send the URL again.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.util.Logger;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.service.ServiceLocator;

import org.json.JSONObject;

class ConversionUrlCallback extends BaseNetworkCallback<JSONObject> {

	final RewardCompletionTracker tracker;
	final String packageName;

	ConversionUrlCallback(RewardCompletionTracker tracker, Handler handler, 
			AlertHelper alertHelper, Activity activity,
			boolean mustShowErrors, String packageName) {
		super(handler, alertHelper, activity, mustShowErrors);
		this.tracker = tracker;
		this.packageName = packageName;
	}

	@Override
	protected void onSuccess(int statusCode,
			ApiResponse<JSONObject> response) {
		super.onSuccess(statusCode, response);
		((RewardStatusManager) ServiceLocator
				.get(RewardStatusManager.class)).startPolling();
		
		Logger.debug("RewardCompletionTracker",
				"sentConversionUrlToServer: On Success: " + statusCode);
		// Read before removeReward below, since getReward returns null for this package once the
		// reward is removed.
		RewardCompletionTracker.RewardInfo reward = tracker.getReward(packageName);
		if (tracker.listener != null) {
			tracker.listener.onRewardEarned(reward);
		}
		tracker.removeReward(packageName);
	}

	@Override
	protected boolean onFail(int statusCode, ApiError error,
			ApiResponse<JSONObject> response) {
		// Clearing the flag keeps the reward eligible for another conversion attempt; while the
		// flag stays set, the tracker skips sending the URL.
		tracker.resetConversionState(packageName);
		Logger.debug("RewardCompletionTracker",
				"sentConversionUrlToServer: On Fail");
		return super.onFail(statusCode, error, response);
	}

	@Override
	protected boolean onError(int statusCode, Exception ex) {
		Logger.debug("RewardCompletionTracker",
				"sentConversionUrlToServer onError: statusCode=" + statusCode);
		tracker.resetConversionState(packageName);
        Logger.logException(ex);
		return super.onError(statusCode, ex);
	}
}
