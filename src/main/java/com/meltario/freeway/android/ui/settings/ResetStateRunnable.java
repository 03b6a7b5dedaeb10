/*
 * Sets the fragment's tapCount back to 0 and clears unlockScheduled, so tap-based unlocking starts
 * over.
 */
package com.meltario.freeway.android.ui.settings;

class ResetStateRunnable implements Runnable {
    final BaseSettingsFragment settingsFragment;

    ResetStateRunnable(BaseSettingsFragment fragment) {
        settingsFragment = fragment;
    }

    @Override
    public void run() {
        settingsFragment.tapCount = 0;
        settingsFragment.unlockScheduled = false;
    }
}
