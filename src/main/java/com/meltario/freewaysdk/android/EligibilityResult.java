package com.meltario.freewaysdk.android;

/**
 * Class used to represent the result of an eligibility check.
 */
public class EligibilityResult {
    /** Status of eligibility check. */
    EligibilityVerifier.EligibilityStatus status;
    /** Identifies if eligibility status originated from a force eligibility command. */
    boolean fromForceEligibility;
    /** Identifies if a custom endpoint was used to retrieve the status. */
    boolean usingCustomEndpoint;
    /** Error code if verification failed. */
    ErrorCode errorCode;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("EligibilityStatus = ");
        sb.append(status);
        sb.append(", IsFromForceEligibility = ");
        sb.append(fromForceEligibility);
        sb.append(", Is Using Custom Endpoint = ");
        sb.append(usingCustomEndpoint);
        sb.append(", ErrorCode = ");
        sb.append(errorCode);
        sb.append("}");

        return sb.toString();
    }
}
