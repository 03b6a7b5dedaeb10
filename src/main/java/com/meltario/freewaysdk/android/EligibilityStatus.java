/*
 * Eight outcomes a check can report: one sponsored state, one eligible state and six ineligibility
 * reasons.
 */
package com.meltario.freewaysdk.android;

public enum EligibilityStatus {
    SPONSORED,
    ELIGIBLE_FOR_SPONSORSHIP,
    INELIGIBLE_WIFI,
    INELIGIBLE_WWAN,
    INELIGIBLE_NO_NETWORK,
    INELIGIBLE_DEVKEY,
    INELIGIBLE_UNKNOWN,
    INELIGIBLE_ACCESSTOKEN;

    private EligibilityStatus() {
    }
}
