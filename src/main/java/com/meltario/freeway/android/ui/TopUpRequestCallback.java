/*
 * Handles the result of the top-up request. Every outcome dismisses dialog 502, re-enables the
 * submit button and clears submitInProgress, which TopUpClickListener set before sending. A
 * failure or an exception always records a failed attempt event. A success whose body has
 * "topupId" records a successful attempt, stores the pending id, the balance and any PIN data,
 * starts polling, adds a pending campaign to the catalog manager and refreshes the screen. A
 * failure body with an "error" object shows its message in the status text.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
import android.view.View;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BaseNetworkCallback;
import com.meltario.freeway.android.StatsReporter;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.util.TimeConverter;
import com.meltario.smb.apps.AppUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * The response handler for the top-up request of {@link TopUpActivity}.
 */
class TopUpRequestCallback extends BaseNetworkCallback<JSONObject> {

    final TopUpActivity activity;

    TopUpRequestCallback(TopUpActivity activity, Handler networkUiHandler,
                         AlertHelper alertHelper, Activity activityInForeground,
                         boolean showNetworkRetryDialog) {
        super(networkUiHandler, alertHelper, activityInForeground, showNetworkRetryDialog);
        this.activity = activity;
    }

    @Override
    protected void onSuccess(int httpStatus, ApiResponse<JSONObject> response) {
        // The base handling runs before this class's steps.
        super.onSuccess(httpStatus, response);
        activity.errorHandler.dismissDialog(502);

        StatsReporter statsReporter = ServiceLocator.get(StatsReporter.class);
        // optInt yields 0 when "topupId" is absent, so a success without an id is reported with 0.
        statsReporter.reportTopUpResult(false, response.data.optInt("topupId"));

        // Only a body carrying "topupId" stores a pending top-up; every success re-enables the
        // submit button and clears submitInProgress.
        if (response.data.has("topupId")) {

            // The id goes into two settings. PENDING_TOPUP_ID is what the submit guard and the
            // finish and check status buttons read; the finish button resets both.
            activity.preferences.put(AppSettings.ConfigKey.PENDING_TOPUP_ID,
                    response.data.optInt("topupId"), true);

            activity.preferences.put(AppSettings.ConfigKey.PENDING_TOPUP_ID_FOR_EVENT,
                    response.data.optInt("topupId"), true);

            Logger.log("Topup", "Topup Id GetTopup"
                    + activity.preferences.getInt(AppSettings.ConfigKey.PENDING_TOPUP_ID, true));

            // The server's balance replaces the stored one, and the next submit compares the
            // amount against it.
            activity.preferences.put(AppSettings.ConfigKey.BALANCE, response
                    .data.optString("balance").toString(), true);

            activity.resetState();
            Map<String, Object> successValues = activity.buildEventParams(true, true);
            activity.eventTracker.track(EventTracker.EventType.TOPUP_ATTEMPT, successValues);
            // With "pin", the PIN and instructions are stored. Without it, the PIN setting is
            // cleared so no earlier PIN remains for this top-up.
            if (response.data.has("pin")) {
                activity.preferences.put(AppSettings.ConfigKey.TOPUP_PIN_CODE,
                        response.data.optString("pin"), true);

                activity.preferences
                        .put(AppSettings.ConfigKey.PIN_BASED_TOPUP_INSTRUCTION,
                                response.data.optString("instructions"), true);

            } else {
                activity.preferences.put(AppSettings.ConfigKey.TOPUP_PIN_CODE, null, true);
            }

            // selectedAmount must hold a decimal integer here, because Integer.parseInt throws
            // otherwise and the click listener checked only that it is non-empty.
            activity.preferences.put(AppSettings.ConfigKey.PENDING_TOPUP_AMOUNT,
                    Integer.parseInt(activity.selectedAmount), true);

            activity.pinTopUpHelper.startPolling();
            CatalogWebDataModel.Campaign redeemedCampaign = new CatalogWebDataModel.Campaign();
            redeemedCampaign.setCampaignId(response.data.optInt("topupId"));
            redeemedCampaign.setFromClaim(true);
            redeemedCampaign.setRedeemedOn(response.data.optString("redeemedOn"));
            // The pattern expects a literal T between the date and the time, milliseconds, and a
            // trailing Z.
            redeemedCampaign.setRedeemedTime(TimeConverter.parseTimeMillis(redeemedCampaign.getRedeemedOn(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true));
            redeemedCampaign.setPending(true);
            redeemedCampaign.setAmount(Integer.parseInt(activity.selectedAmount));
            Logger.log("TopUpActivity", "TOPUP ID: " + response.data.optInt("topupId") + "reedem on: " + redeemedCampaign.getRedeemedOn());
            activity.networkEvents.addCampaign(redeemedCampaign);
            activity.refresh();
        }
        // Runs for every success, with or without "topupId".
        AppUtils.setViewEnabled(activity.submitButton, true);
        activity.submitInProgress = false;
    }

    @Override
    protected boolean onFail(int httpStatus, ApiError apiError, ApiResponse<JSONObject> response) {
        activity.errorHandler.dismissDialog(502);
        String topUpErrorMessage = null;

        // If the response, its data or the "error" key is missing, the message stays null and the
        // status text is left unchanged.
        if (response != null && response.data != null && response.data.has("error")) {
            topUpErrorMessage = response.data.optJSONObject("error").optString("message");
        }

        Map<String, Object> errorValues = activity.buildEventParams(false, true);
        activity.eventTracker.track(EventTracker.EventType.TOPUP_ATTEMPT,
                errorValues);
        if (topUpErrorMessage != null) {
            activity.statusText.setVisibility(View.VISIBLE);
            // The error text is appended straight after the top_up_error string, and the whole is
            // rendered as HTML.
            activity.statusText
                    .setText(Html
                            .fromHtml(activity.getResources().getString(
                                    R.string.top_up_error)
                                    + topUpErrorMessage));
        }
        AppUtils.setViewEnabled(activity.submitButton, true);
        activity.submitInProgress = false;
        return super.onFail(httpStatus, apiError, response);
    }

    @Override
    protected boolean onError(int httpStatus, Exception ex) {
        // Does the same cleanup as onFail, but shows no message because an exception has no
        // response body.
        activity.errorHandler.dismissDialog(502);
        Map<String, Object> errorValues = activity.buildEventParams(false, true);
        activity.eventTracker.track(EventTracker.EventType.TOPUP_ATTEMPT,
                errorValues);
        AppUtils.setViewEnabled(activity.submitButton, true);
        activity.submitInProgress = false;
        return super.onError(httpStatus, ex);
    }

}
