package com.meltario.freeway.android.ui;

import android.widget.CompoundButton;

import com.meltario.freeway.android.AppSettings;

/**
 * The check box listener for <code>TransparentNotifyActivity</code>; a checked
 * box turns the active offer message off.
 */
class TransparentNotifyCheckListener implements CompoundButton.OnCheckedChangeListener {

    final TransparentNotifyActivity activity;

	TransparentNotifyCheckListener(TransparentNotifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking stores true again, so the message shows once more.
        activity.preferences.put(
                AppSettings.ConfigKey.SHOW_TURN_ACTIVE_OFFER_MSG, !isChecked, true);
	}
}
