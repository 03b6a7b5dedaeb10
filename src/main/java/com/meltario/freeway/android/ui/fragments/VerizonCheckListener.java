package com.meltario.freeway.android.ui.fragments;

import android.widget.CompoundButton;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings.ConfigKey;

/**
 * Saves the force-Verizon choice and passes it to the SDK manager, so the saved setting and the
 * SDK agree.
 */
class VerizonCheckListener implements CompoundButton.OnCheckedChangeListener {
    final LauncherFragment fragment;

    VerizonCheckListener(LauncherFragment f) {
        this.fragment = f;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.log("LauncherFragment", "force verizon onCheckedChanged is called: " + isChecked);
        this.fragment.settings.set(ConfigKey.USE_VERIZON, isChecked, true);
        this.fragment.apiClient.setForceVerizon(isChecked);
    }
}
