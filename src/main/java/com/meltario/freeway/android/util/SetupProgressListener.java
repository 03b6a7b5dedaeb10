/*
 * Callback interface that receives a SetupStep value naming a stage of setup.
 */
package com.meltario.freeway.android.util;

public interface SetupProgressListener {
    enum SetupStep {
        VALIDATING_CODE, INITIALIZING, FINALIZING_CONFIGURATION, CHECKING_FOR_OFFERS
    }

    void onSetupStep(SetupStep step);
}
