/*
 * Handles the server's reply to the phone-number request that
 * AuthenticateFragment.requestVerificationCode sends, reading and writing that fragment's fields
 * directly. Every outcome re-enables the fragment's OK button with showStatus(null). The progress
 * dialog 502 is closed on every path except a success that carries a userId. Such a success goes
 * to RegistrationResponseHandler and then to the fragment's handler as message 1008. Any other
 * success saves the entered number and opens VerificationActivity. Failures with status 403 or 409
 * that carry an error message show that message in an alert, and the base class handles the rest.
 */
package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.BaseNetworkCallback;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.freeway.android.ui.VerificationActivity;

import org.json.JSONException;
import org.json.JSONObject;

class AuthenticateCallback extends BaseNetworkCallback<JSONObject> {
    /**
     * The fragment whose settings, host, handler and views this callback uses. In onSuccess its
     * activity and isAdded() state are checked before anything is saved or launched.
     */
    final AuthenticateFragment authenticateFragmentObject;

    AuthenticateCallback(AuthenticateFragment authenticateFragmentObject, Handler handler, AlertHelper host, Activity hostActivity, boolean handleUnauthorized) {
        super(handler, host, hostActivity, handleUnauthorized);
        this.authenticateFragmentObject = authenticateFragmentObject;
    }

    @Override
    protected void onSuccess(int statusCode, ApiResponse<JSONObject> result) {
        // The base class runs first, before any fragment-specific handling.
        super.onSuccess(statusCode, result);
        this.authenticateFragmentObject.showStatus(null);
        // The fragment may have been detached while the request was in flight, and a reply without
        // data has nothing to store. In those cases the dialog is closed and nothing is saved or
        // started.
        if (this.authenticateFragmentObject.getActivity() == null || result == null || result.data == null || !this.authenticateFragmentObject.isAdded()) {
            if (this.authenticateFragmentObject.host != null) {
                this.authenticateFragmentObject.host.dismissDialog(502);
                return;
            }
            return;
        }
        // The values are saved only after a usable reply. onViewCreated then finds them and shows
        // the activation-code link. countryCode has its '+' stripped at this point, so "+44" is
        // saved as "44" and shown again as "+44".
        this.authenticateFragmentObject.settings.set(ConfigKey.COUNTRY_CODE, this.authenticateFragmentObject.countryCode, true);
        this.authenticateFragmentObject.settings.set(ConfigKey.PHONE_NUMBER, this.authenticateFragmentObject.phoneNumber, true);
        this.authenticateFragmentObject.settings.set(ConfigKey.COUNTRY_NAME, this.authenticateFragmentObject.countryName, true);
        // When the reply has a userId, the progress dialog stays open with a new status line while
        // the reply is handled. Message 1008 is sent after that.
        if (result.data.has("userId")) {
            // statusText is assigned only by ClickedTextViewListener, so it can still be null
            // here.
            if (this.authenticateFragmentObject.statusText != null) {
                this.authenticateFragmentObject.statusText.setText(Utils.getStringResource(R.string.dialog_completing_setup));
            }
            new RegistrationResponseHandler().handleResponse(result.data);
            this.authenticateFragmentObject.handler.obtainMessage(1008).sendToTarget();
            return;
        }
        // Without a userId the dialog is closed before leaving. The otp extra is whatever setOtp
        // stored last, and it stays null if setOtp was never called.
        if (this.authenticateFragmentObject.host != null) {
            this.authenticateFragmentObject.host.dismissDialog(502);
        }
        Intent intent = new Intent(this.authenticateFragmentObject.getActivity(), VerificationActivity.class);
        intent.putExtra("otp", this.authenticateFragmentObject.otp);
        this.authenticateFragmentObject.startActivity(intent);
        // Finishing after the start takes this screen off the back stack, so Back from
        // verification does not return here.
        this.authenticateFragmentObject.getActivity().finish();
    }

    @Override
    protected boolean onFail(int statusCode, ApiError apiError, ApiResponse<JSONObject> response) {
        // Button and dialog state are reset first, whatever the status code.
        this.authenticateFragmentObject.showStatus(null);
        if (this.authenticateFragmentObject.host != null) {
            this.authenticateFragmentObject.host.dismissDialog(502);
        }
        JSONObject jsonError = null;
        String errorMessage = null;
        // The message is read from data.error.message. A missing or non-string field throws
        // JSONException, which is only printed. errorMessage then stays null and the base class
        // handles the failure.
        if (response != null && response.data != null && response.data.has("error")) {
            try {
                jsonError = response.data.getJSONObject("error");
                errorMessage = jsonError.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (errorMessage != null) {
            // For example, a 409 whose body is {"error":{"message":"Number in use"}} shows "Number
            // in use" under the error heading, but only while the fragment is added. A 409 after
            // detaching, or a 500 with a message, goes to super.onFail instead.
            switch (statusCode) {
                case 403:
                case 409:
                    if (this.authenticateFragmentObject.isAdded()) {
                        if (this.authenticateFragmentObject.host != null) {
                            this.authenticateFragmentObject.host.showAlert(Utils.getStringResource(R.string.dialog_heading_error), errorMessage, 538);
                        }
                        // With no host, no alert appears and the base handler is also skipped.
                        break;
                    }
                    super.onFail(statusCode, apiError, response);
                    break;
                default:
                    super.onFail(statusCode, apiError, response);
                    break;
            }
        } else {
            super.onFail(statusCode, apiError, response);
        }
        // Returns true on every path, whatever super.onFail returned.
        return true;
    }

    @Override
    protected boolean onError(int statusCode, Exception error) {
        if (this.authenticateFragmentObject.host != null) {
            this.authenticateFragmentObject.host.dismissDialog(502);
        }
        this.authenticateFragmentObject.showStatus(null);
        // Unlike onFail, this returns the base class's own result.
        return super.onError(statusCode, error);
    }
}
