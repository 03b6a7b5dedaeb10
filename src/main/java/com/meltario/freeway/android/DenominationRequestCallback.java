/*
 * Handles the denomination web call. On success it records the refresh time, active locale and new
 * config in the owning DenominationManager and reports true. Failures and errors report false and
 * may toast a server or exception message.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

class DenominationRequestCallback extends BaseNetworkCallback<JSONObject> {
    final DenominationManager owner;

    DenominationRequestCallback(DenominationManager owner, Handler handler, AlertHelper _errorHandler, Activity activity, boolean showRetryDialogOnError) {
        super(handler, _errorHandler, activity, showRetryDialogOnError);
        this.owner = owner;
    }

    @Override
    protected void onSuccess(int code, ApiResponse<JSONObject> response) {
        super.onSuccess(code, response);

        // The time is saved before the body is checked, so a response without data still counts as
        // a refresh but sends no notification.
        owner.saveRefreshTime();
        try {
            if (response.data != null) {
                // The locale is captured before loadConfig so that isRefreshNeeded can compare
                // against it later.
                owner.activeLocale = owner.settings.getString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, true);
                owner.denominationCache.loadConfig(response.data);
                owner.notifyListener(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            owner.notifyListener(false);
        }
    }

    @Override
    protected boolean onFail(int code, ApiError error, ApiResponse<JSONObject> response) {
        owner.notifyListener(false);
        // Shows the message from a body shaped as error.message, and only when that message is
        // non-empty.
        if (response != null && response.data != null && response.data.has("error")) {
            String errorMessage = response.data.optJSONObject("error").optString("message");
            if (!TextUtils.isEmpty(errorMessage)) {
                owner.showMessage(errorMessage);
            }
        }
        return super.onFail(code, error, response);
    }

    @Override
    protected boolean onError(int code, Exception e) {
        owner.notifyListener(false);
        if (e != null) {
            owner.showMessage(e.toString());
        }
        return super.onError(code, e);
    }


}
