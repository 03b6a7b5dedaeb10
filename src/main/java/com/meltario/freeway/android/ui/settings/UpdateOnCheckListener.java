/*
 * Applies the fragment's selected locale again each time the checked radio button changes,
 * whichever button is now checked.
 */
package com.meltario.freeway.android.ui.settings;

import android.widget.RadioGroup;

class UpdateOnCheckListener implements RadioGroup.OnCheckedChangeListener {
    final BaseSettingsFragment settingsFragment;

    UpdateOnCheckListener(BaseSettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        settingsFragment.applySelectedLocale();
    }
}
