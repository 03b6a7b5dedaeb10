/*
 * Callback interface that receives the reward kind that triggered an event.
 */
package com.meltario.freeway.android.util;

public interface OnEventListener {
    void onEvent(ReferralModels.RewardKind trigger);
}
