/*
 * Handles replies to the reward-status request made by RewardStatusManager. A successful reply's
 * data goes to the manager's CatalogManager through applyRewardsResponse. Failures are logged,
 * errors are logged with their exception reported, and each case then returns the base callback's
 * result.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.util.Logger;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;

import org.json.JSONObject;

class RewardStatusCallback extends BaseNetworkCallback<JSONObject> {

	final RewardStatusManager manager;

	RewardStatusCallback(RewardStatusManager manager, Handler handler, AlertHelper alertHelper,
			Activity activity, boolean mustShowErrors) {
		super(handler, alertHelper, activity, mustShowErrors);
		this.manager = manager;
	}

	@Override
	protected void onSuccess(int statusCode, ApiResponse<JSONObject> response) {
		super.onSuccess(statusCode, response);
		// Runs after the base handling and passes the response's JSON data on as is.
		manager.rewardService.applyRewardsResponse(response.data);
		Logger.debug("RewardStatusManager", "getRewardStatus: On Success");
	}

	@Override
	protected boolean onFail(int statusCode, ApiError error, ApiResponse<JSONObject> response) {
		Logger.debug("RewardStatusManager", "getRewardStatus: On Fail");
		return super.onFail(statusCode, error, response);
	}

	@Override
	protected boolean onError(int statusCode, Exception ex) {
		Logger.debug("RewardStatusManager", "getRewardStatus onError: statusCode=" + statusCode);
        Logger.logException(ex);
		return super.onError(statusCode, ex);
	}

}
