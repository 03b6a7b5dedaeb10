/*
 * Receives each status that ResultDispatcher forwards to a verifier's result listener.
 */
package com.meltario.freewaysdk.android;

public interface VerifierStatusListener {
    public void onStatusChanged(EligibilityVerifier.EligibilityStatus status);
}
