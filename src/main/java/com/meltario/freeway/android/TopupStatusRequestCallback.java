/*
 * Handles one top-up status call. On success it stores the returned balance and reports the first
 * top-up's status to CatalogManager.onRewardStatusChanged, with its completion date when
 * completed. Failures and errors report an empty status with a failure marker instead.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TopupStatusRequestCallback extends BaseNetworkCallback<JSONObject> {
    final TopupStatusManager manager;
    final int topupId;

    TopupStatusRequestCallback(TopupStatusManager manager, Handler handler, AlertHelper errorHandler, Activity activity, boolean showRetryDialogOnError, int topupId) {
        super(handler, errorHandler, activity, showRetryDialogOnError);
        this.manager = manager;
        this.topupId = topupId;
    }

    @Override
    protected void onSuccess(int code, ApiResponse<JSONObject> response) {
        super.onSuccess(code, response);
        Logger.log("TopUpStatusManager", "getTopupStatus: On Success");
        // optString gives an empty string when balance is missing, so such a response stores an
        // empty balance.
        manager.settings.setString(AppSettings.ConfigKey.BALANCE, response.data.optString("balance"), true);
        if (response.data.has("topups")) {
            JSONArray topupArray = response.data.optJSONArray("topups");
            if (topupArray != null) {
                try {
                    // Only the first array entry is read. An empty array makes getJSONObject
                    // throw, and the catch below logs it without reporting any status.
                    JSONObject topup = topupArray.getJSONObject(0);
                    if (topup != null) {
                        String status = topup.optString("status");
                        String redeemedDate = null;
                        // The status is matched case-insensitively against the enum name, so
                        // completed and COMPLETED both count. The date comes from completedOn, or
                        // from redeemedOn when that is empty; for any other status it stays null.
                        if (status.equalsIgnoreCase(TopupStatusManager.TopupStatus.COMPLETED.toString())) {
                            redeemedDate = topup.optString("completedOn");
                            if (TextUtils.isEmpty(redeemedDate))
                                redeemedDate = topup.optString("redeemedOn");
                        }
                        manager.topupService.onRewardStatusChanged(topupId, status, "", redeemedDate);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected boolean onFail(int code, ApiError error, ApiResponse<JSONObject> response) {
        Logger.log("Topup", "Topup Id On Fail requestTopupStatus" + topupId);
        Logger.log("TopUpStatusManager", "getTopupStatus: On Fail");
        // The status argument is empty here, and the third argument carries the failure marker.
        manager.topupService.onRewardStatusChanged(topupId, "", "FailOrError", null);
        return super.onFail(code, error, response);
    }

    @Override
    protected boolean onError(int statusCode, Exception e) {
        Logger.log("TopUpStatusManager", "getTopupStatus onError: statusCode=" + statusCode);
        Logger.logException(e);
        manager.topupService.onRewardStatusChanged(topupId, "", "FailorError", null);
        return super.onError(statusCode, e);
    }
}
