/*
 * Resets LauncherFragment's tapCount to zero and unlockScheduled to false when run, so tap
 * counting starts over from zero.
 */
package com.meltario.freeway.android.ui.fragments;

class ResetSwitchStateRunnable implements Runnable {
    final LauncherFragment launcherFragment;

    ResetSwitchStateRunnable(LauncherFragment launcherFragmentObject) {
        this.launcherFragment = launcherFragmentObject;
    }

    @Override
    public void run() {
        this.launcherFragment.tapCount = 0;
        this.launcherFragment.unlockScheduled = false;
    }
}
