package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.util.Logger;
import com.core.framework.network.NetworkCallback;
import com.core.framework.network.model.ApiResponse;

import org.json.JSONObject;

/**
 * Finishes the credit flow after the server conversion request that sendCreditsToServer makes. On
 * success it reads "balance" from the response and passes the pending total it was built with to
 * onCreditsRedeemed. On failure or error it clears redeeming, refreshes the count and returns the
 * base class's result. The pending amount stays stored on failure, so a later claim resends it.
 */
class RedeemCreditsCallback extends BaseNetworkCallback<JSONObject> {
    final BranchCreditManager owner;
    final int creditPoints;
    RedeemCreditsCallback(BranchCreditManager owner,
                          Handler handler,
                          AlertHelper dialogs,
                          Activity activity,
                          boolean showErrorDialogs,
                          int creditPoints) {
        super(handler, dialogs, activity, showErrorDialogs);
        this.owner = owner;
        this.creditPoints = creditPoints;
    }

    @Override
    protected void onSuccess(int responseCode, ApiResponse<JSONObject> apiResponse) {
        super.onSuccess(responseCode, apiResponse);
        Logger.log("BranchIO", "response onSuccess:" + apiResponse);
        // on success need to reset pending credits
        String balance = (apiResponse.data).optString("balance");
        Logger.log("BranchIO", "balance from server response: " + balance);
        // redeeming is cleared only after onCreditsRedeemed has zeroed pending and stored the new
        // totals.
        this.owner.onCreditsRedeemed(this.creditPoints, balance);
        this.owner.redeeming = false;
    }

    @Override
    protected boolean onFail(int responseCode, NetworkCallback.ApiError error, ApiResponse<JSONObject> apiResponse) {
        Logger.log("BranchIO", "response onFail:" + apiResponse);
        this.owner.redeeming = false;
        this.owner.notifyPendingCount();
        return super.onFail(responseCode, error, apiResponse);
    }

    @Override
    protected boolean onError(int responseCode, Exception e) {
        this.owner.redeeming = false;
        this.owner.notifyPendingCount();
        Logger.logException(e);
        return super.onError(responseCode, e);
    }
}
