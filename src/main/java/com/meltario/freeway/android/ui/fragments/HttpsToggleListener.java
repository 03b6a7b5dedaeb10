package com.meltario.freeway.android.ui.fragments;

import android.widget.CompoundButton;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.catalog.ApiEndpoints;
import com.meltario.vpn.state.RequestCallback;

/**
 * Saves the HTTPS choice and passes it to both ApiEndpoints and RequestCallback, so the saved setting
 * and both users agree on the scheme.
 */
class HttpsToggleListener implements CompoundButton.OnCheckedChangeListener {
    final LauncherFragment fragment;

    HttpsToggleListener(LauncherFragment f) {
        this.fragment = f;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.log("LauncherFragment", "https onCheckedChanged is called: " + isChecked);
        this.fragment.settings.set(ConfigKey.USE_HTTPS, isChecked, true);
        ApiEndpoints.setSecure(isChecked);
        RequestCallback.setHttps(isChecked);
    }
}
