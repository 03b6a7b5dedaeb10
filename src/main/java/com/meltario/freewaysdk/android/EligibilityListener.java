/*
 * Callback through which listeners receive eligibility status changes.
 */
package com.meltario.freewaysdk.android;

public interface EligibilityListener {
    void onEligibilityChanged(EligibilityStatus status);
}
