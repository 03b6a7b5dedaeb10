/*
 * Handles the server's reply to a balance reset request, and every outcome first dismisses the
 * dialog with id 550. On success it marks the reset as done and writes zero or null to the balance
 * and pending top-up settings. It then stops the VPN service through RequestCallback, tells
 * MetaDataManager to refetch offers and drops its listener. On failure, a 400 status with a JSON
 * error message shows that message in an alert. Any other failure, and any exception, goes to
 * BaseNetworkCallback's handling.
 */
package com.meltario.freeway.android.ui.settings;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.service.ServiceLocator;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BaseNetworkCallback;
import com.meltario.freeway.android.MetaDataManager;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.R;
import com.meltario.vpn.state.RequestCallback;

import org.json.JSONObject;

import java.net.HttpURLConnection;

class ResetBalanceCallback
    extends BaseNetworkCallback<JSONObject> {
    final BaseSettingsFragment settingsFragment;
    final AlertHelper alertHelper;

    /**
     * handler and errorHandler go to the superclass. handler1 is the AlertHelper kept here, and
     * only it dismisses dialog 550.
     */
    ResetBalanceCallback(BaseSettingsFragment fragment, Handler handler, AlertHelper errorHandler, Activity activity, boolean retry,
                         AlertHelper handler1) {
        super(handler, errorHandler, activity, retry);
        settingsFragment = fragment;
        alertHelper = handler1;
    }

    @Override
    protected void onSuccess(int statusCode, ApiResponse<JSONObject> response) {
        // The superclass handles the response before any local setting or service state changes.
        super.onSuccess(statusCode, response);

        alertHelper.dismissDialog(550);
        settingsFragment.settings.setValue(AppSettings.ConfigKey.IS_RESET_DONE, true, true);

        // reset balance fields
        settingsFragment.settings.setValue(AppSettings.ConfigKey.EARNED_COUNTER_BALANCE_IN_BYTES, 0L, true);
        settingsFragment.settings.setValue(AppSettings.ConfigKey.BALANCE, 0, true);
        settingsFragment.settings.setValue(AppSettings.ConfigKey.PENDING_TOPUP_ID, 0, true);
        settingsFragment.settings.setValue(AppSettings.ConfigKey.PENDING_TOPUP_ID_FOR_EVENT, 0, true);
        settingsFragment.settings.setValue(AppSettings.ConfigKey.PENDING_TOPUP_AMOUNT, 0, true);
        settingsFragment.settings.setValue(AppSettings.ConfigKey.TOPUP_PIN_CODE, null, true);
        settingsFragment.settings.setValue(AppSettings.ConfigKey.COMPLETED_PIN_BASED_TOPUP_IDS, null, true);

        // Turn off VPN
        RequestCallback.stopService(SponsoredDataApplication.getAppContext());

        // Reset meta data
        MetaDataManager mdm = ServiceLocator.get(MetaDataManager.class);

        // The next metadata load refetches offers, and any metadata listener is dropped.
        mdm.setRefreshOffers(true);
        mdm.clearListener();
    }

    @Override
    protected boolean onFail(int statusCode, ApiError error, ApiResponse<JSONObject> response) {
        alertHelper.dismissDialog(550);

        String errorMessage = null;
        // A message is read only from a body shaped like {"error": {"message": ...}}. With any
        // other body, errorMessage stays null and the superclass handles the failure.
        if ((response != null) && (response.data != null) && response.data.has("error")) {
            JSONObject errorObject = response.data.optJSONObject("error");
            errorMessage = errorObject.optString("message");
        }

        if (errorMessage != null) {
            // Only HTTP 400 shows the server's text directly. For example, a 500 that carries a
            // message still goes to super.onFail.
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                ((BaseActivity) settingsFragment.activity).errorHandler.showAlert(
                        settingsFragment.getContext().getString(R.string.dialog_heading_error),
                        errorMessage,
                        550);
            } else {
                super.onFail(statusCode, error, response);
            }
        } else {
            super.onFail(statusCode, error, response);
        }

        // Every failure reports true, whatever super.onFail returned.
        return true;
    }

    @Override
    protected boolean onError(int statusCode, Exception e) {
        alertHelper.dismissDialog(550);
        // After the dialog is dismissed, the superclass decides the result.
        return super.onError(statusCode, e);
    }
}
