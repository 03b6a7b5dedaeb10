/*
 * Sends an authorization request built from configuration values to a proxy endpoint and turns the
 * reply into an EligibilityResult. checkEligibility is the entry point. It builds the JSON
 * request, posts it, classifies a successful reply with AuthResponseState.isVerified and passes
 * any other reply to handleAuthFailure. The AuthResponseState held here is shared state: it is
 * filled from the reply only when verification succeeds and reset on every other outcome, so
 * readers of getAuthResponse see either the last verified session or sentinel values. initialize
 * must run first, because authResponse is only created there. Development builds also log the
 * request and reply and show them as toasts.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.core.lib.app.ContextProvider;
import com.core.lib.service.ServiceLocator;
import com.core.lib.net.WebResponse;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.lib.http.model.ResponseStatus;
import com.meltario.freewaysdk.android.api.ApiRequests;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.base.FreewayConfig;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.utils.StringUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EligibilityChecker implements ServiceLocator.ServiceModule {
    private static final String TAG = EligibilityChecker.class.getSimpleName();
    /**
     * new Handler() binds to the Looper of the thread that constructs the checker, so toasts from
     * showToast run on that thread.
     */
    private Handler handler = new Handler();
    private AuthResponseState authResponse;

    public EligibilityChecker() {
    }

    @Override
    public void initialize() {
        // Until this runs, getAuthResponse returns null.
        this.authResponse = new AuthResponseState();
    }

    /**
     * Synchronized so that two polls cannot interleave their updates of authResponse. The defaults
     * of NOT_ELIGIBLE with ErrorCode.NONE stand unless a later branch replaces them.
     */
    public synchronized EligibilityResult checkEligibility() {
        EligibilityResult result = new EligibilityResult();
        result.fromForceEligibility = false;
        result.errorCode = ErrorCode.NONE;
        result.status = EligibilityVerifier.EligibilityStatus.NOT_ELIGIBLE;

        try {
            boolean isEligible = false;
            String authReqData = this.buildAuthRequest();
            if (BuildInfo.isDevelopmentBuild) {
                Log.i("ELIGIBILITY_FLOW", "sendAuthReq-> authRequest = " + authReqData);
            }
            if (BuildInfo.isDevelopmentBuild && ContextProvider.getContext() != null) {
                this.showToast("Requesting Verizon Authentication");
                this.showToast("Request = " + authReqData);
            }

            WebResponse response = ApiRequests.postProxyAuthorization(authReqData, true);
            Log.i("ELIGIBILITY_FLOW", "sendAuthReq-> response.mResult = " + response.status);
            JSONObject responseData = null;
            // Only a SUCCESS status with a non-null body is classified here. Any other reply goes
            // to handleAuthFailure, whose result replaces the defaults entirely.
            if (response != null && response.status == ResponseStatus.SUCCESS && response.body.data != null) {
                int statusCode = ((JSONObject)response.body.data).optInt("statusCode");
                Log.i("ELIGIBILITY_FLOW", "sendAuthReq-> statusCode = " + statusCode);
                if (BuildInfo.isDevelopmentBuild && ContextProvider.getContext() != null) {
                    this.showToast("Verizon Authentication responseCode = " + statusCode);
                }

                // A reply can arrive successfully and still fail verification; that case gives
                // VERIFICATION_ERROR rather than NOT_ELIGIBLE.
                if (this.authResponse.isVerified((JSONObject)response.body.data)) {
                    isEligible = true;
                    result.status = EligibilityVerifier.EligibilityStatus.ELIGIBLE;
                } else {
                    result.status = EligibilityVerifier.EligibilityStatus.VERIFICATION_ERROR;
                }

                responseData = (JSONObject)response.body.data;
            } else {
                result = this.handleAuthFailure(response);
            }

            if (BuildInfo.isDevelopmentBuild) {
                Log.i("ELIGIBILITY_FLOW", "sendAuthReq-> response.mResponse.mData = " + responseData);
            }
            if (BuildInfo.isDevelopmentBuild && ContextProvider.getContext() != null) {
                this.showToast("Verizon Authentication response = " + responseData);
            }

            // Parsing only after a verified reply keeps authResponse from holding data from a
            // rejected reply. Every other outcome clears it to the sentinel values.
            if (isEligible) {
                this.authResponse.parseAuthResponse((JSONObject)response.body.data);
            } else {
                this.authResponse.reset();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            this.authResponse.reset();
        }

        Log.w("ELIGIBILITY_FLOW", "sendAuthReq::Eligibility Status = " + result);
        return result;
    }

    /**
     * Empty messages are skipped; the toast itself is shown later, on the handler's thread.
     */
    private void showToast(String s) {
        if (this.handler != null && !TextUtils.isEmpty(s)) {
            this.handler.post(new ToastRunnable(this, s));
        }

    }

    /**
     * Produces
     * {"sdAuthReq":[{"campaignToken":...,"authUrls":[{"authUrl":"host:port","urlId":"1"}]}]}.
     * Nested objects are attached before they are filled; org.json stores references, so later
     * puts still appear in the output. If a put throws, the partly built root is returned.
     */
    private String buildAuthRequest() {
        JSONObject root = new JSONObject();

        try {
            JSONArray sdReqArray = new JSONArray();
            JSONObject sdReqObject = new JSONObject();
            JSONArray authUrlArray = new JSONArray();
            JSONObject authUrlObject = new JSONObject();
            root.put("sdAuthReq", sdReqArray);
            sdReqObject.put("campaignToken", FreewayConfig.getVerizonHost());
            sdReqObject.put("authUrls", authUrlArray);
            sdReqArray.put(sdReqObject);
            // A CSP host h and a port p give the value "h:p".
            authUrlObject.put("authUrl", FreewayConfig.getCspHost() + ":" + FreewayConfig.getAttPort());
            authUrlObject.put("urlId", "1");
            authUrlArray.put(authUrlObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    /**
     * Status codes are checked before ResponseStatus, so a 401 gives NOT_ELIGIBLE with
     * ACCESSTOKEN_INVALID even when the status is ERROR. A 403 keeps the defaults. A generic ERROR
     * gives VERIFICATION_ERROR with UNKNOWN. Any other failure maps the status code and ApiError
     * through StringUtils.toErrorCode.
     */
    private final synchronized EligibilityResult handleAuthFailure(WebResponse<JSONObject> response) {
        EligibilityResult result = new EligibilityResult();
        result.fromForceEligibility = false;
        result.errorCode = ErrorCode.NONE;
        result.status = EligibilityVerifier.EligibilityStatus.NOT_ELIGIBLE;
        if (response.statusCode == 401) {
            result.errorCode = ErrorCode.ACCESSTOKEN_INVALID;
        } else if (response.statusCode == 403) {
            result.status = EligibilityVerifier.EligibilityStatus.NOT_ELIGIBLE;
        } else if (response.status == ResponseStatus.ERROR) {
            result.status = EligibilityVerifier.EligibilityStatus.VERIFICATION_ERROR;
            result.errorCode = ErrorCode.UNKNOWN;
        } else {
            result.status = EligibilityVerifier.EligibilityStatus.VERIFICATION_ERROR;
            result.errorCode = StringUtils.toErrorCode(response.statusCode, (ApiError)response.error);
        }

        Log.w("ELIGIBILITY_FLOW", "handleWebResponseFailure::Eligibility Status = " + result);
        return result;
    }

    public AuthResponseState getAuthResponse() {
        return this.authResponse;
    }

    /**
     * Holds the session fields from the last verified reply. The initial values are the same
     * sentinels that reset restores: -1, null and an empty token.
     */
    public static class AuthResponseState {
        String vidToken = "";
        int urlId = -1;
        int authRespCode = -1;
        String proxyIp = null;
        String sdUrl = null;
        int confExpiry = -1;
        int sdPort = -1;

        public AuthResponseState() {
        }

        /**
         * Only the first sdAuthResp element is read. If sdAuthResp is missing, only vidToken
         * changes. If the array is empty, getJSONObject throws and the remaining fields keep their
         * previous values.
         */
        public void parseAuthResponse(JSONObject responseData) {
            this.vidToken = responseData.optString("vidToken", "");
            JSONArray sdAuthResp = responseData.optJSONArray("sdAuthResp");
            if (sdAuthResp != null) {
                try {
                    JSONObject sdAuthRespObj = sdAuthResp.getJSONObject(0);
                    this.urlId = sdAuthRespObj.optInt("urlId");
                    this.authRespCode = sdAuthRespObj.optInt("authRespCode");
                    this.proxyIp = sdAuthRespObj.optString("httpsProxyIP");
                    this.sdUrl = sdAuthRespObj.optString("sdUrl");
                    this.confExpiry = sdAuthRespObj.optInt("sdConfExpiry");
                    // The expiry is treated as epoch seconds: an sdConfExpiry 600 s ahead of now
                    // gives a diff of 600.
                    long now = (new Date()).getTime();
                    // seconds left until the configuration expires
                    int diff = (int)((this.confExpiry * 1000L - now) / 1000);
                    ConfigStore confStore = ServiceLocator.get(ConfigStore.class);
                    // confExpiry is overwritten with the verifier interval, raised to half the
                    // remaining lifetime when that is longer. With an interval of 120 and a diff
                    // of 600 the timer becomes 300; with a diff of 200 it stays 120.
                    // VERIFIER_TIMER receives this value, not the raw expiry.
                    this.confExpiry = NetworkTimeouts.getVerifierInterval();
                    if (this.confExpiry < diff / 2) {
                        this.confExpiry = diff / 2;
                    }

                    confStore.putInt(ConfigStore.ConfigKey.VERIFIER_TIMER, this.confExpiry);
                    this.sdPort = sdAuthRespObj.optInt("sdPort");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Returns true only when statusCode is 200, vidToken is non-empty, sdAuthResp has at least
         * one element, and that first element's authRespCode equals 1200. A JSONException yields
         * false. The reply is read without changing any state.
         */
        public boolean isVerified(JSONObject responseObj) {
            boolean isVerified = false;
            int statusCode = responseObj.optInt("statusCode");
            if (statusCode == 200) {
                String vidToken = responseObj.optString("vidToken", "");
                JSONArray sdAuthResp = responseObj.optJSONArray("sdAuthResp");
                if (!TextUtils.isEmpty(vidToken) && sdAuthResp != null && sdAuthResp.length() > 0) {
                    try {
                        JSONObject sdAuthRespObj = sdAuthResp.getJSONObject(0);
                        if (sdAuthRespObj != null) {
                            isVerified = sdAuthRespObj.optInt("authRespCode") == 1200;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return isVerified;
        }

        public void reset() {
            this.vidToken = "";
            this.urlId = -1;
            this.authRespCode = -1;
            this.proxyIp = null;
            this.sdUrl = null;
            this.confExpiry = -1;
            this.sdPort = -1;
        }
    }
}
