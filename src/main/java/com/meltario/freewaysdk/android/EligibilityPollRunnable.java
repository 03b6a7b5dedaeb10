/*
 * Runs one eligibility poll with EligibilityChecker.checkEligibility and posts and reports the
 * result through the owning EligibilityTask. When the access token is invalid, it stops polling
 * and restarts the eligibility process.
 */
package com.meltario.freewaysdk.android;

class EligibilityPollRunnable implements Runnable {
    final EligibilityTask owner;

    EligibilityPollRunnable(EligibilityTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Thread.interrupted clears the flag, so an interrupted run skips just this one poll.
        if (!Thread.interrupted()) {
            EligibilityResult result = this.owner.eligibilityChecker.checkEligibility();
            this.owner.postStatus(result.status, result.fromForceEligibility, result.errorCode);
            this.owner.reportResult(result);
            if (result.errorCode == ErrorCode.ACCESSTOKEN_INVALID) {
                this.owner.stopPolling();
                this.owner.callback.startEligibilityProcess(null);
            }

        }
    }
}
