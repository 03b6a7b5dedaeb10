package com.meltario.freeway.android.ui.fragments;

import android.widget.CompoundButton;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings.ConfigKey;

/**
 * Saves the force-ATT choice and passes it to the SDK manager, so the saved setting and the SDK
 * agree.
 */
class AttCheckListener implements CompoundButton.OnCheckedChangeListener {
    final LauncherFragment fragment;

    AttCheckListener(LauncherFragment f) {
        this.fragment = f;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.log("LauncherFragment", "force att onCheckedChanged is called: " + isChecked);
        this.fragment.settings.set(ConfigKey.USE_ATT, isChecked, true);
        this.fragment.apiClient.setForceAtt(isChecked);
    }
}
