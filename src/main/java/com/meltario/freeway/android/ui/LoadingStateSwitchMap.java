/*
 * Maps each SetupStep ordinal to a fixed case number, so a switch can branch on small constants:
 * INITIALIZING to 1, FINALIZING_CONFIGURATION to 2 and CHECKING_FOR_OFFERS to 3. Every other step
 * keeps 0.
 */
package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.util.SetupProgressListener;

/**
 * Ordinal lookup table for switches over {@link SetupProgressListener.SetupStep}.
 */
class LoadingStateSwitchMap {

    static final int[] $SwitchMap$com$meltario$freeway$android$d$l$a_2 = new int[SetupProgressListener.SetupStep.values().length];

    static {
        // Each entry has its own try, so a constant that is missing at runtime leaves only its own
        // slot at 0 instead of failing class loading.
        try {
            $SwitchMap$com$meltario$freeway$android$d$l$a_2[SetupProgressListener.SetupStep.INITIALIZING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freeway$android$d$l$a_2[SetupProgressListener.SetupStep.FINALIZING_CONFIGURATION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$meltario$freeway$android$d$l$a_2[SetupProgressListener.SetupStep.CHECKING_FOR_OFFERS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }

}
