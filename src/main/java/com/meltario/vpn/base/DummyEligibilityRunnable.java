/*
 * Scheduled eligibility pass for DummyVerifier that never contacts a server: it reports forced
 * verification when enabled or forced, and not verified otherwise.
 */
package com.meltario.vpn.base;

class DummyEligibilityRunnable implements Runnable {
    final DummyVerifier verifier;

    DummyEligibilityRunnable(DummyVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public void run() {
        if (!(verifier.enabled) && !(verifier.forced)) {
            verifier.notifyState(EligibilityVerifier.ManifestState.MANIFEST_NOT_VERIFIED, null);
        } else {
            verifier.notifyState(EligibilityVerifier.ManifestState.MANIFEST_FORCE_VERIFIED, null);
        }
    }
}
