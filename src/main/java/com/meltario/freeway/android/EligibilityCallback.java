package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.util.Logger;

import org.json.JSONObject;

/**
 * Answer of checkCountrySupport (isCountrySupported, isRewardEnabled, eligibilityLogicType). The
 * flags are stored, then the refresh decision is posted to the owner's main handler, since this
 * callback runs on the request's thread when built without a handler. A failure changes nothing,
 * so the next poll asks again.
 */
class EligibilityCallback extends BaseNetworkCallback<JSONObject> {
    final CountryEligibilityManager owner;

    EligibilityCallback(CountryEligibilityManager owner, Handler handler, AlertHelper alertHelper, Activity activity,
                        boolean showErrorDialogs) {
        super(handler, alertHelper, activity, showErrorDialogs);
        this.owner = owner;
    }

    @Override
    protected void onSuccess(int responseCode, ApiResponse<JSONObject> response) {
        super.onSuccess(responseCode, response);
        Logger.log("CountryEligibilityManager", "checkCountrySupport: On Success");
        if (response != null && response.data != null) {
            owner.handleEligibility(response.data, true);
        }
        owner.scheduleUpdate();
    }

    @Override
    protected boolean onFail(int responseCode, ApiError error, ApiResponse<JSONObject> response) {
        Logger.log("CountryEligibilityManager", "checkCountrySupport: On Fail " + responseCode);
        return super.onFail(responseCode, error, response);
    }

    @Override
    protected boolean onError(int responseCode, Exception e) {
        Logger.logException(e);
        return super.onError(responseCode, e);
    }
}
