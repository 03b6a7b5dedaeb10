/*
 * Adds shared failure handling for app requests on top of the framework's NetworkCallback. The
 * start, success and completion hooks do nothing. onFail and onError turn HTTP status codes,
 * server error bodies and missing connectivity into alerts or session actions. Alerts go through
 * the given AlertHelper against the given Activity and are skipped when either is null. The
 * showErrorDialogs flag makes onError and the no-network case return false without showing
 * anything. Subclasses such as RedeemCreditsCallback do their own work first and then delegate to
 * these methods.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.core.framework.network.NetworkCallback;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.service.ServiceLocator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network callback with standard error checking.
 */
public class BaseNetworkCallback<T> extends NetworkCallback<T> {

    private final AlertHelper dialogs;
    private final Activity activity;
    private final boolean showErrorDialogs;

    /**
     * handler goes straight to NetworkCallback. A null dialogs or activity suppresses the alerts
     * below.
     */
    public BaseNetworkCallback(Handler handler, AlertHelper dialogs, Activity activity, boolean showErrorDialogs) {
        super(handler);
        this.dialogs = dialogs;
        this.activity = activity;
        this.showErrorDialogs = showErrorDialogs;
    }

    @Override
    protected boolean isActive() {
        // Always reports the callback as active; no check is made on the activity's state.
        return true;
    }

    @Override
    protected void onResponseCode(int responseCode) {
        if (AppUtils.isDebugEnabled()) {}
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onSuccess(int responseCode, ApiResponse<T> response) {
        if (AppUtils.isDebugEnabled()) {}
    }

    @Override
    protected void onComplete() {
        if (AppUtils.isDebugEnabled()) {}
    }

    @Override
    protected boolean onFail(int responseCode, NetworkCallback.ApiError error, ApiResponse<T> response) {
        // A non-null response means the server answered; a null one is handled by the connectivity
        // branch further down.
        if(response != null){
            int errorCode = 0;

            String errorMessage = null;
            // The body is read as a JSONObject with an "error" object holding "message" and an
            // optional "errorCode". If "message" is missing, getString throws and the exception is
            // printed. errorMessage then stays null and errorCode stays 0.
            if (response.data != null && ((JSONObject) response.data).has("error")) {
                try {
                    JSONObject error_ = ((JSONObject) response.data).getJSONObject("error");
                    errorMessage = error_.getString("message");
                    errorCode = error_.optInt("errorCode");
                    if (error_.has("updateUrl"))
                        error_.getString("updateUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Status codes not listed here leave the switch and the method returns false.
            switch (responseCode) {
                case 400:
                case 500:
                case 501:
                case 502:
                case 503:
                case 404: {
                    if (this.dialogs != null && activity != null) {
                        // A missing or empty server message falls back to the generic server error
                        // string.
                        this.dialogs.showAlert(activity.getResources().getString(R.string.dialog_heading_error),
                                TextUtils.isEmpty(errorMessage) ? activity.getResources().getString(R.string.dialog_server_error_message) : errorMessage,
                                510);
                    }
                    return true;
                }
                case 401: {
                    AppSettings appPrefs = ServiceLocator.get(AppSettings.class);

                    String authToken = appPrefs.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true);

                    // The session error is raised only when an auth token is stored, and the 401
                    // is reported as handled either way. The errorCode parsed from the body is
                    // passed, or 0 when none was read.
                    if (authToken != null) {
                        SponsoredDataApplication.getInstance().handleSessionError(false, new int[] { errorCode });
                    }
                    return true;
                }
                case 402: {
                    // Unlike 401, a 402 raises the session error with an empty code array and
                    // without checking for a token.
                    SponsoredDataApplication.getInstance().handleSessionError(false, new int[0]);
                    return true;
                }
                case 308: {
                    ((SponsoredDataApplication) this.activity.getApplication()).openLauncher(this.activity);
                    return true;
                }
            }
        }else{
            switch (error) {
                case NO_NETWORK: {
                    // With showErrorDialogs set, no alert is shown and false is returned.
                    // Otherwise the no-internet alert is shown when possible and true is returned.
                    if (this.showErrorDialogs) {
                        return false;
                    } else {
                        if (this.dialogs != null && activity != null) {
                            this.dialogs.showAlert(activity.getResources().getString(R.string.dialog_no_internet_connection_heading),
                                    activity.getResources().getString(R.string.dialog_no_internet_connection_message),
                                    508);
                        }
                        return true;
                    }
                }
            }

        }
        return false;
    }

    @Override
    protected boolean onError(int responseCode, Exception e) {
        Logger.log("BaseNetworkCallback", "onError: statusCode="+responseCode);
        Logger.logException(e);
        if (AppUtils.isDebugEnabled()) {}

        // When showErrorDialogs is set, the error is only logged and false is returned.
        if (this.showErrorDialogs) {
            return false;
        }

        if (this.dialogs != null && activity != null) {
            this.dialogs.showAlert(activity.getResources().getString(R.string.dialog_heading_error),
                    activity.getResources().getString(R.string.dialog_server_error_message),
                    509);
        }
        return true;
    }

}
