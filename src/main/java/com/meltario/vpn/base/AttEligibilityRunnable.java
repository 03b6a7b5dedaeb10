/*
 * Runs one scheduled eligibility pass for an AttVerifier, reporting forced verification when
 * enabled or forced, and otherwise querying the manifest.
 */
package com.meltario.vpn.base;

class AttEligibilityRunnable implements Runnable {
    final AttVerifier verifier;

    AttEligibilityRunnable(AttVerifier verifier) { this.verifier = verifier; }

    @Override
    public void run() {
        if (!(verifier.enabled) && !(verifier.forced)) {
            // Only a verifyManifest reply leads to the second fetch.
            if (verifier.checkManifest()) {
                verifier.updateManifestState();
            }
        } else {
            verifier.notifyState(EligibilityVerifier.ManifestState.MANIFEST_FORCE_VERIFIED, null);
        }
    }
}
