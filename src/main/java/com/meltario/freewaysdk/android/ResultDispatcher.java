/*
 * Main-thread runnable that delivers a verifier's status and error codes to its status listener,
 * and for three verifier types also to the result listener.
 */
package com.meltario.freewaysdk.android;

class ResultDispatcher implements Runnable {
    final EligibilityVerifier owner;
    final ErrorCode[] types;

    ResultDispatcher(EligibilityVerifier owner, ErrorCode[] types) {
        this.owner = owner;
        this.types = types;
    }

    @Override
    public void run() {
        if(owner.listener != null) {
            // Reads currentStatus when it runs, not when it was posted.
            owner.listener.onResult(owner.currentStatus, types);
        }
        if(owner instanceof ScheduledVerifier ||
           owner instanceof DummyEligibilityVerifier ||
           owner instanceof EligibilityTask) {
            if(owner.resultListener != null) {
                owner.resultListener.onStatusChanged(owner.currentStatus);
            }
        }
    }
}
