package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.ui.ApplicationRaterActivity;
import com.meltario.freeway.android.ui.IntroActivity;
import com.meltario.freeway.android.ui.RequestAnAppActivity;

/**
 * The row and proxy-button clicks of the phone settings screen. Rows without a destination
 * (contact, reset data usage, change password, locale change) are ignored.
 */
class SettingsClickListener implements View.OnClickListener {
    final PhoneSettingsFragment fragment;

    SettingsClickListener(PhoneSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rate_freeway_rll) {
            // From settings the rater shows only the rate and don't-rate choices.
            Intent intent = new Intent(this.fragment.activity, ApplicationRaterActivity.class);
            intent.putExtra("rate_option_from_setting", true);
            this.fragment.startActivity(intent);
        } else if (id == R.id.help_rll) {
            // From help, the intro's last page returns here instead of starting sign-in.
            Intent intent = new Intent(this.fragment.activity, IntroActivity.class);
            intent.putExtra("isFromHelp", true);
            this.fragment.startActivity(intent);
        } else if (id == R.id.btn_terms) {
            this.fragment.startActivity(LinkSpan.policyIntent(this.fragment.activity, "terms",
                    this.fragment.getString(R.string.terms_of_service_for_hyper_link)));
        } else if (id == R.id.btn_privacy) {
            this.fragment.startActivity(LinkSpan.policyIntent(this.fragment.activity, "privacy",
                    rowLabel(R.id.privacy_policy_text)));
        } else if (id == R.id.btn_dmca) {
            this.fragment.startActivity(LinkSpan.policyIntent(this.fragment.activity, "dmca",
                    rowLabel(R.id.dmca_policy_text)));
        } else if (id == R.id.btn_request_app) {
            this.fragment.startActivity(new Intent(this.fragment.activity, RequestAnAppActivity.class));
        } else if (id == R.id.btn_reset) {
            this.fragment.connectWithAuthToken();
        } else if (id == R.id.btn_sign_out) {
            if (this.fragment.settings.getBoolean(AppSettings.ConfigKey.IS_TRIAL_USER, true)) {
                // "register or Sign In": the home screen refreshes this row on result 1004.
                this.fragment.activity.startActivityForResult(new Intent("com.meltario.sponsered.open.signin"), 1004);
            } else {
                SponsoredDataApplication.getInstance().openSignIn(this.fragment.activity);
            }
        } else if (id == R.id.set_att_proxy) {
            saveProxy(R.id.att_proxy, R.id.att_proxy_port);
        } else if (id == R.id.set_meltario_proxy) {
            saveProxy(R.id.meltario_proxy, R.id.meltario_proxy_port);
        }
    }

    /**
     * The text of a row's label, used as the title of the page the row opens.
     */
    private String rowLabel(int labelId) {
        return ((TextView) this.fragment.getView().findViewById(labelId)).getText().toString();
    }

    /**
     * Makes the proxy in the given host and port fields the SDK's proxy, and stores it as the
     * launcher's debug drawer does. Both fields are required.
     */
    private void saveProxy(int hostFieldId, int portFieldId) {
        String host = ((EditText) this.fragment.getView().findViewById(hostFieldId)).getText().toString().trim();
        String port = ((EditText) this.fragment.getView().findViewById(portFieldId)).getText().toString().trim();
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
            Toast.makeText(this.fragment.activity, this.fragment.getString(R.string.fill_all_values), Toast.LENGTH_SHORT).show();
            return;
        }
        int portNumber;
        try {
            portNumber = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            Toast.makeText(this.fragment.activity, this.fragment.getString(R.string.fill_the_value), Toast.LENGTH_SHORT).show();
            return;
        }
        this.fragment.settings.set(AppSettings.ConfigKey.CSP_PROXY_END_POINT, host, true);
        this.fragment.settings.set(AppSettings.ConfigKey.CSP_PROXY_PORT, portNumber, true);
        FreewaySDKManager sdkManager = ServiceLocator.get(FreewaySDKManager.class);
        sdkManager.setCspProxyEndPoint(host);
        sdkManager.setCspProxyPort(portNumber);
        Toast.makeText(this.fragment.activity, this.fragment.getString(R.string.setting_value), Toast.LENGTH_SHORT).show();
    }
}
