/*
 * Performs the same poll as EligibilityPollRunnable, but driven by ManifestChecker through
 * UsagePollTask. It posts the status without reporting the result. On an invalid access token it
 * restarts the eligibility process only when the result did not use a custom endpoint.
 */
package com.meltario.freewaysdk.android;

class PollRunnable implements Runnable {
    final UsagePollTask poller;

    PollRunnable(UsagePollTask poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        if (!Thread.interrupted()) {
            EligibilityResult result = this.poller.usageManager.checkEligibility();
            this.poller.postStatus(result.status, result.fromForceEligibility, result.errorCode);
            if (!result.usingCustomEndpoint && result.errorCode == ErrorCode.ACCESSTOKEN_INVALID) {
                this.poller.stopPolling();
                this.poller.callback.startEligibilityProcess(null);
            }

        }
    }
}
