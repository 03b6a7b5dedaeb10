/*
 * Handles the network response to an OTP resend. Every outcome dismisses dialog 523. A failure
 * also clears the activity's active request and shows the server's error message when it has one.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;

import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.BaseNetworkCallback;
import com.meltario.freeway.android.R;

import org.json.JSONException;
import org.json.JSONObject;

class ResendOtpRequest extends BaseNetworkCallback<JSONObject>
{
    final VerificationActivity activity;

    ResendOtpRequest(VerificationActivity verificationactivity, Handler handler, AlertHelper alerthelper, Activity hostActivity, 
            boolean flag)
    {
        super(handler, alerthelper, hostActivity, flag);
        activity = verificationactivity;
    }

    @Override
    protected void onSuccess(int statusCode, ApiResponse<JSONObject> apiresponse)
    {
        super.onSuccess(statusCode, apiresponse);
        // The base class handles the success first; this override adds only the dialog dismissal.
        activity.errorHandler.dismissDialog(523);
    }

    @Override
    protected boolean onFail(int statusCode, ApiError apierror, ApiResponse<JSONObject> apiresponse)
    {
        // Clears the active request before reporting the failure.
        VerificationActivity.setActiveRequest(activity, null);
        String s = null;
        activity.errorHandler.dismissDialog(523);
        // The message is read from data.error.message. If that field is missing or not a string,
        // JSONException is printed and the base failure handling is used.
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
            // Only a 403 that has a server message gets alert 538 showing that message; every
            // other status goes to the base handler.
            if (statusCode == 403)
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
        // Always reports the failure as handled, whichever branch ran.
        return true;
    }

    @Override
    protected boolean onError(int statusCode, Exception exception)
    {
        // Dismisses the dialog and then leaves the rest of the error handling to the base class.
        activity.errorHandler.dismissDialog(523);
        return super.onError(statusCode, exception);
    }
}
