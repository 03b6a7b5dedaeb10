/*
 * Turns the checked data-limit radio button into a DataLimitOption and saves that option's ordinal
 * under DATA_LIMIT_SELECTION in the fragment's settings.
 */
package com.meltario.freeway.android.ui.settings;

import android.widget.RadioGroup;

import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.DataLimitOption;
import com.meltario.freeway.android.R;

class DataLimitCheckListener implements RadioGroup.OnCheckedChangeListener {
    final BaseSettingsFragment settingsFragment;

    DataLimitCheckListener(BaseSettingsFragment fragment) {
        this.settingsFragment = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id that matches none of the three buttons leaves option null, so nothing is written.
        // For example, the -1 that RadioGroup reports when it is cleared writes nothing.
        DataLimitOption option = null;

        if (checkedId == R.id.rb_hundered_percent) {
            option = DataLimitOption.HUNDRED_PERCENT;
        } else if (checkedId == R.id.rb_ninety_percent) {
            option = DataLimitOption.NINETY_PERCENT;
        } else if (checkedId == R.id.rb_fifty_percent) {
            option = DataLimitOption.FIFTY_PERCENT;
        }
        if (option != null) {
            // The ordinal is what gets saved, so the saved value depends on the order of the
            // DataLimitOption constants.
            settingsFragment.settings.setValue(AppSettings.ConfigKey.DATA_LIMIT_SELECTION, option.ordinal(), true);
        }
    }
}
