/*
 * Eligibility verifier with no server check; its periodic task is a DummyEligibilityRunnable,
 * which decides the state from the enabled and forced flags alone.
 */
package com.meltario.vpn.base;

import android.content.Context;

import com.core.lib.util.Logger;

class DummyVerifier extends EligibilityVerifier {
    public DummyVerifier(Context context) {
        super(context);
    }

    @Override
    protected Runnable createEligibilityRunnable() {
        Logger.debug("verifier", "using dummy getEligibilityRunnable");
        return new DummyEligibilityRunnable(this);
    }
}
