package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.text.TextUtils;

import com.core.lib.net.WebResponse;
import com.core.lib.http.model.ResponseStatus;
import com.meltario.freewaysdk.android.api.ApiRequests;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.base.FreewayConfig;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that extends {@link com.meltario.freewaysdk.android.EligibilityVerifier EligibilityVerifier} that verifies eligibility through the use of a server-side auth token.
 */
public class RemoteVerifier extends EligibilityVerifier {
    private static final String TAG = BuildInfo.userAgent + StringUtils.normalize("");

    protected RemoteVerifier(Handler handler, ListenerRegistry callback, boolean networkCheckEnabled, ModeListener modeListener, VerifierHook verifierHook, VerifierStatusListener resultListener) {
        super(handler, callback, networkCheckEnabled, modeListener, verifierHook, resultListener);
    }

    private final Runnable pollTask = new AuthTokenTask(this);

    /**
     * Checks for eligibility using auth token.
     * Auth token is from the {@code ConfigStore} keyed by {@code AUTH_TOKEN}.
     * <br>Posts the result to the main thread.
     * @param token Auth token to be used for checking eligibility.
     */
    void checkEligibility(String token) {
        if(TextUtils.isEmpty(token)) {
            stopPolling(); //Stop polling for result verification.
            callback.startEligibilityProcess(null);
            return;
        }
        try {
            // Call Eligibility Verification API to check device Eligibility data.
            long localCurrentTime = System.currentTimeMillis();
            Logger.log(TAG, "", String.valueOf(" " + localCurrentTime ));

            WebResponse<JSONObject> response = ApiRequests.checkEligibility(token, true);

            long afterCallToServer = System.currentTimeMillis();
            Logger.log(TAG, "", String.valueOf(" " + afterCallToServer ));
            Logger.log(TAG, "", String.valueOf(" " + (afterCallToServer - localCurrentTime )));
            Logger.log(TAG, "", response.statusCode);

            if (response.status == ResponseStatus.SUCCESS && response.body.data != null) {
                boolean status;

                String mode = ((JSONObject) response.body.data).optString("mode");
                if (modeListener != null) {
                    modeListener.onModeChanged(mode);
                }
                status = ((JSONObject) response.body.data).getBoolean("isEligible");

                if (!FreewayConfig.isDevelopment() && "SANDBOX".equalsIgnoreCase(mode) && status == true) {
                    //Outside development, an eligible device in sandbox mode is reported as ineligible
                    status = false;
                }
                postStatus(status ? EligibilityStatus.ELIGIBLE : EligibilityStatus.NOT_ELIGIBLE, false);
            } else {
                handleResponse(response);
            }
        } catch (InterruptedException ex1) {
            ex1.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRelease() {}

    @Override
    protected Runnable createTask() {
        return pollTask;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }
}
