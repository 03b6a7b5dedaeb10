package com.meltario.freeway.android.ui.settings;

import android.widget.RadioGroup;

/**
 * Reapplies the simulated network whenever the checked radio button changes.
 */
class RefreshOnCheckListener implements RadioGroup.OnCheckedChangeListener {
    final BaseSettingsFragment settingsFragment;

    RefreshOnCheckListener(BaseSettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        settingsFragment.applySimulationNetwork();
    }
}
