/*
 * Handles the network response to an OTP code check and times the call. On success with data,
 * RegistrationResponseHandler processes the body and message 1008 goes to the activity's handler,
 * the same value that BaseLauncherActivity.handleMessage acts on. Failures and errors dismiss
 * dialog 502 and clear the active request. A failure shows the server's message when the server
 * gives one.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;

import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.BaseNetworkCallback;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.freeway.android.R;

import org.json.JSONException;
import org.json.JSONObject;

class VerifyCodeRequest extends BaseNetworkCallback<JSONObject>
{
    final VerificationActivity activity;
    /**
     * Request start time in milliseconds; each logApiDuration call measures from it to the current
     * time.
     */
    final long startTime;

    VerifyCodeRequest(VerificationActivity verificationactivity, Handler handler, AlertHelper alerthelper, Activity hostActivity, 
            boolean flag, long startMillis)
    {
        super(handler, alerthelper, hostActivity, flag);
        activity = verificationactivity;
        startTime = startMillis;
    }

    @Override
    protected void onSuccess(int statusCode, ApiResponse<JSONObject> apiresponse)
    {
        // Cleared before any other handling, so a new verification can start even if the rest of
        // this method fails.
        VerificationActivity.setActiveRequest(activity, null);
        super.onSuccess(statusCode, apiresponse);
        // A success with no body does not process a response or post a message; it only closes the
        // loading dialog.
        if (apiresponse != null && apiresponse.data != null)
        {
            (new RegistrationResponseHandler()).handleResponse(apiresponse.data);
            Utils.logApiDuration(System.currentTimeMillis(), startTime, "verifyCode");
            // Posting 1008 continues the flow through the handler after registration data has been
            // stored.
            activity.handler.obtainMessage(1008).sendToTarget();
            return;
        } else
        {
            // Without data, the dialog is closed here. With data, it stays open for the next step.
            activity.errorHandler.dismissDialog(502);
            return;
        }
    }

    @Override
    protected boolean onFail(int statusCode, ApiError apierror, ApiResponse<JSONObject> apiresponse)
    {
        // The duration is logged on failure too, so every completed call is timed.
        Utils.logApiDuration(System.currentTimeMillis(), startTime, "verifyCode");
        VerificationActivity.setActiveRequest(activity, null);
        String s = null;
        activity.errorHandler.dismissDialog(502);
        if (apiresponse != null && apiresponse.data != null && apiresponse.data.has("error"))
        {
            try
            {
                s = apiresponse.data.getJSONObject("error").getString("message");
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
            }
        }
        if (s != null)
        {
            // A 409 or 403 with a server message shows that message in alert 538. Other statuses,
            // or a missing message, fall back to the base failure handling.
            if (statusCode == 409 || statusCode == 403)
            {
                activity.errorHandler.showAlert(activity.getResources().getString(R.string.dialog_heading_error), s, 538);
            } else
            {
                super.onFail(statusCode, apierror, apiresponse);
            }
        } else
        {
            super.onFail(statusCode, apierror, apiresponse);
        }
        // Returns true on every path, reporting the failure as handled.
        return true;
    }

    @Override
    protected boolean onError(int statusCode, Exception exception)
    {
        // Logs the time, closes the dialog and clears the active request before the base error
        // handling runs.
        Utils.logApiDuration(System.currentTimeMillis(), startTime, "verifyCode");
        activity.errorHandler.dismissDialog(502);
        VerificationActivity.setActiveRequest(activity, null);
        return super.onError(statusCode, exception);
    }
}
