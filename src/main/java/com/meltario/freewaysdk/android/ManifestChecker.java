/*
 * Runs a two-step server eligibility check and turns the HTTP outcome into an EligibilityResult.
 * setComponentValues stores the endpoint choice and auth token that every request reads.
 * checkEligibility posts the manifest and may follow with verifyManifest; any failed response goes
 * through handleWebResponseFailure. Each result starts as NOT_ELIGIBLE with ErrorCode.NONE and
 * fromForceEligibility false, so a branch that changes nothing reports not eligible. The three
 * methods are synchronized on the instance, so concurrent checks run one at a time.
 */
package com.meltario.freewaysdk.android;

import android.util.Log;

import com.core.lib.service.ServiceLocator;
import com.core.lib.net.WebResponse;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.lib.http.model.ResponseStatus;
import com.meltario.freewaysdk.android.api.ApiRequests;
import com.meltario.freewaysdk.android.utils.StringUtils;

import org.json.JSONObject;

public class ManifestChecker implements ServiceLocator.ServiceModule {

    private static final String logTag = ManifestChecker.class.getSimpleName();

    private boolean useCustomEndPoint;
    private String authToken;

    // Keeps the auth token itself out of the logs.
    private static String maskToken(String token) {
        return token == null ? "null" : "****";
    }

    /**
     * Must run before checkEligibility, because both fields are set only here and otherwise stay
     * false and null.
     */
    public void setComponentValues(boolean useCustomEndPoint, String authToken) {
        Log.w("ELIGIBILITY_FLOW", "setComponentValues:: useCustomEndPoint = " + useCustomEndPoint + " , AuthToken = " + maskToken(authToken));
        this.useCustomEndPoint = useCustomEndPoint;
        this.authToken = authToken;
    }

    @Override
    public void initialize() {

    }

    /**
     * Reads the body as a JSONObject and picks the status from which decoded key it contains. A
     * successful response with neither key gives VERIFICATION_ERROR. A non-success status or a
     * null body goes to handleWebResponseFailure.
     */
    public synchronized EligibilityResult checkEligibility() {
        Log.i(logTag, "setManifest:: accessToken = " + maskToken(authToken));
        Log.w("ELIGIBILITY_FLOW", "setManifest:: useCustomEndPoint = " + useCustomEndPoint + " , AuthToken = " + maskToken(authToken));
        EligibilityResult eligibilityResult = new EligibilityResult();
        eligibilityResult.fromForceEligibility = false;
        eligibilityResult.errorCode = ErrorCode.NONE;
        eligibilityResult.usingCustomEndpoint = useCustomEndPoint;
        eligibilityResult.status = EligibilityVerifier.EligibilityStatus.NOT_ELIGIBLE;

        try {
            // keeps the InterruptedException handler below valid for the compiler
            if (false) {
                throw (InterruptedException) null;
            }
            WebResponse<JSONObject> webResponse = ApiRequests.postManifest(authToken, useCustomEndPoint, true);
            if ((webResponse.status == ResponseStatus.SUCCESS) && (webResponse.body.data != null)) {
                if (((JSONObject)webResponse.body.data).has(StringUtils.decode(""))) {
                    // Thread.interrupted also clears the interrupt flag; if the thread was
                    // interrupted, the second request is skipped and the default NOT_ELIGIBLE
                    // result is returned.
                    if (!Thread.interrupted()) {
                        // Replaces the whole result, so the status and error code come from the
                        // verification request, not from the manifest post.
                        eligibilityResult = verifyManifest();
                    }
                } else if (((JSONObject)webResponse.body.data).has(StringUtils.decode(""))) {
                    eligibilityResult.status = EligibilityVerifier.EligibilityStatus.ELIGIBLE;
                }else {
                    eligibilityResult.status = EligibilityVerifier.EligibilityStatus.VERIFICATION_ERROR;
                }
            } else {
                eligibilityResult = handleWebResponseFailure(webResponse);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.w("ELIGIBILITY_FLOW", "setManifest::Eligibility Status = " + eligibilityResult);
        return eligibilityResult;
    }

    private synchronized EligibilityResult verifyManifest() {
        EligibilityResult eligibilityResult = new EligibilityResult();
        eligibilityResult.fromForceEligibility = false;
        eligibilityResult.errorCode = ErrorCode.NONE;
        eligibilityResult.usingCustomEndpoint = useCustomEndPoint;
        eligibilityResult.status = EligibilityVerifier.EligibilityStatus.NOT_ELIGIBLE;

        Log.i(logTag, "verifyManifest:: accessToken = " + maskToken(authToken));
        Log.w("ELIGIBILITY_FLOW", "verifyManifest:: useCustomEndPoint = " + useCustomEndPoint + " , AuthToken = " + maskToken(authToken));
        try {
            // keeps the InterruptedException handler below valid for the compiler
            if (false) {
                throw (InterruptedException) null;
            }
            WebResponse<JSONObject> webResponse = ApiRequests.verifyManifest(authToken, useCustomEndPoint, true);
            if ((webResponse.status == ResponseStatus.SUCCESS) && (webResponse.body.data != null)) {
                // Only the presence of the decoded key matters here; a successful response without
                // it stays NOT_ELIGIBLE rather than becoming VERIFICATION_ERROR as in
                // checkEligibility.
                if (((JSONObject)webResponse.body.data).has(StringUtils.decode(""))) {
                    eligibilityResult.status = EligibilityVerifier.EligibilityStatus.ELIGIBLE;
                }
            } else {
                eligibilityResult = handleWebResponseFailure(webResponse);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.w("ELIGIBILITY_FLOW", "verifyManifest::Eligibility Status = " + eligibilityResult);
        return eligibilityResult;
    }

    /**
     * Maps a failed response to a result, checking the HTTP code before the response status. For
     * example, 401 gives NOT_ELIGIBLE with ACCESSTOKEN_INVALID, and 403 gives NOT_ELIGIBLE with
     * NONE. A response whose status is ERROR gives VERIFICATION_ERROR with UNKNOWN. Any other
     * code, such as 500, gives VERIFICATION_ERROR with the code from StringUtils.toErrorCode.
     */
    private final synchronized EligibilityResult handleWebResponseFailure(WebResponse<JSONObject> webResponse) {
        EligibilityResult eligibilityResult = new EligibilityResult();
        eligibilityResult.fromForceEligibility = false;
        eligibilityResult.errorCode = ErrorCode.NONE;
        eligibilityResult.usingCustomEndpoint = useCustomEndPoint;
        eligibilityResult.status = EligibilityVerifier.EligibilityStatus.NOT_ELIGIBLE;
        if (webResponse.statusCode == 401) {
            eligibilityResult.errorCode = ErrorCode.ACCESSTOKEN_INVALID;
        } else if (webResponse.statusCode == 403) {
            eligibilityResult.status = EligibilityVerifier.EligibilityStatus.NOT_ELIGIBLE;
        } else if (webResponse.status == ResponseStatus.ERROR) {
            eligibilityResult.status = EligibilityVerifier.EligibilityStatus.VERIFICATION_ERROR;
            eligibilityResult.errorCode = ErrorCode.UNKNOWN;
        } else {
            eligibilityResult.status = EligibilityVerifier.EligibilityStatus.VERIFICATION_ERROR;
            eligibilityResult.errorCode = StringUtils.toErrorCode(webResponse.statusCode, (ApiError)webResponse.error);
        }

        Log.w("ELIGIBILITY_FLOW", "handleWebResponseFailure::Eligibility Status = " + eligibilityResult);
        return eligibilityResult;
    }



    /**
     * Read by OperatorResponseHandler to decide whether an operator-specific proxy flag is raised.
     */
    public boolean isUseCustomEndPoint() {
        return useCustomEndPoint;
    }
}
