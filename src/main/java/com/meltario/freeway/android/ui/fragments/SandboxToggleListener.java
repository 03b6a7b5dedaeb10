/*
 * Shows or hides the sandbox key entry when its switch changes and keeps the settings in step.
 * Turning it on restores the saved key, or saves and shows SdkConfig's app UUID if none is saved.
 * Turning it off hides the entry and stores null for the key. IS_SANDBOX_KEY records the switch
 * state in both cases.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;
import android.widget.CompoundButton;

import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.SdkConfig;

class SandboxToggleListener implements CompoundButton.OnCheckedChangeListener {
    final LauncherFragment fragment;

    SandboxToggleListener(LauncherFragment launcherFragment) {
        this.fragment = launcherFragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            String cachedSandboxKey = this.fragment.settings.get(ConfigKey.SANDBOX_KEY, true);
            // Only null falls back to the UUID. An empty saved string is shown as it is.
            if (cachedSandboxKey != null) {
                this.fragment.sandboxField.setText(cachedSandboxKey);
            } else {
                this.fragment.sandboxField.setText(SdkConfig.getAppUuid());
                this.fragment.settings.set(ConfigKey.SANDBOX_KEY, SdkConfig.getAppUuid(), true);
            }
            this.fragment.sandboxContainer.setVisibility(View.VISIBLE);
        } else {
            this.fragment.sandboxContainer.setVisibility(View.GONE);
            this.fragment.settings.set(ConfigKey.SANDBOX_KEY, null, true);
        }
        // The flag is written last, after the key and visibility changes.
        this.fragment.settings.set(ConfigKey.IS_SANDBOX_KEY, isChecked, true);
    }
}
