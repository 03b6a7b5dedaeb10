// Stand-in for the Branch SDK's error type (io.branch.referral.BranchError), which can't be had
// here; the Branch stand-in reports its failures with it.
package io.branch.referral;

public class BranchError {

    static final int ERR_BRANCH_REDEEM_REWARD = -107;
    static final int ERR_BRANCH_INVALID_REQUEST = -116;

    private final String message;
    private final int errorCode;

    BranchError(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message + " (" + errorCode + ")";
    }
}
