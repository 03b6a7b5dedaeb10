/*
 * Handles clicks on the settings screen by view id. The container hides the keyboard. The save
 * button checks the VPN server IP, port and secret and passes them to the fragment. The company
 * name area passes taps to handleVersionTap, but only while AppUtils.isEnabled() is true.
 */
package com.meltario.freeway.android.ui.settings;

import android.text.TextUtils;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.R;
import com.meltario.vpn.state.RequestCallback;

class SettingsClickListener
    implements View.OnClickListener {

    final BaseSettingsFragment settingsFragment;

    SettingsClickListener(BaseSettingsFragment fragment) {
        this.settingsFragment = fragment;
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.setting_container) {
            ((BaseActivity) settingsFragment.activity).hideKeyboard();
        } else if (id == R.id.save_configuration) {
            String ip = settingsFragment.serverIpEdit.getEditableText().toString();
            String port = settingsFragment.serverPortEdit.getEditableText().toString();
            String secret = settingsFragment.serverSecretEdit.getEditableText().toString();

            // Rejects any empty field, and an IP or port that is only whitespace. The secret is
            // checked only for length, so a secret of "  " passes.
            if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port) || TextUtils.isEmpty(secret)
                    || (ip.trim().length() == 0) || (port.trim().length() == 0) || (secret.length() == 0)) {
                settingsFragment.showToast(settingsFragment.getContext().getString(R.string.fill_the_value));
            } else {
                // Values equal to the current RequestCallback ones (IP and port ignoring case, secret
                // exactly) cause no send and no session reset.
                if (!ip.equalsIgnoreCase(RequestCallback.getServerHost()) || !port.equalsIgnoreCase(RequestCallback.getServerPort())
                        || !secret.equals(RequestCallback.getAccountName())) {
                    // All three values are sent even if only one changed, and then the VPN session
                    // is reset once.
                    settingsFragment.sendVpnIp(ip);
                    settingsFragment.sendVpnPort(port);
                    settingsFragment.sendVpnSecret(secret);
                    settingsFragment.resetVpnSession();
                }

            }
        } else if (id == R.id.company_name_container) {
            // While disabled, taps on the company name do nothing at all, and the keyboard is not
            // hidden either.
            if (AppUtils.isEnabled()) {
                ((BaseActivity) settingsFragment.activity).hideKeyboard();
                settingsFragment.handleVersionTap();
            }
        }
    }
}
