/*
 * Routes clicks on LauncherFragment's views by id. Two buttons start activities for a result
 * through custom intent actions. The save buttons read the fragment's text fields, store the
 * values in settings and pass them to apiClient or RequestCallback, so the running client matches
 * what was saved. Blank input falls back to defaults from SdkConfig or ApiEndpoints. Other ids
 * open AuthenticateActivity or forward the tap to onLogoTap.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.SdkConfig;
import com.meltario.freeway.android.catalog.ApiEndpoints;
import com.meltario.freeway.android.ui.AuthenticateActivity;
import com.meltario.vpn.state.RequestCallback;

class LauncherClickListener implements View.OnClickListener {
    final LauncherFragment fragment;

    LauncherClickListener(LauncherFragment f) {
        this.fragment = f;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        Intent firebaseIntent;
        if (viewId == R.id.btn_register) {
            firebaseIntent = new Intent();
            firebaseIntent.setAction("com.meltario.sponsered.open.register");
            // The activity, not the fragment, starts these, so results 1003 and 1004 arrive in the
            // activity's onActivityResult.
            this.fragment.getActivity().startActivityForResult(firebaseIntent, 1003);
        } else if (viewId == R.id.btn_sign_in) {
            firebaseIntent = new Intent();
            firebaseIntent.setAction("com.meltario.sponsered.open.signin");
            this.fragment.getActivity().startActivityForResult(firebaseIntent, 1004);
        } else if (viewId == R.id.btn_save) {
            String sandBoxKey = this.fragment.sandboxField.getText().toString();
            // Whitespace-only input counts as blank: "   " saves and shows the app UUID.
            if (TextUtils.isEmpty(sandBoxKey) || sandBoxKey.trim().length() == 0) {
                this.fragment.settings.set(ConfigKey.SANDBOX_KEY, SdkConfig.getAppUuid(), true);
                this.fragment.sandboxField.setText(SdkConfig.getAppUuid());
                this.fragment.showToast(this.fragment.getResources().getString(R.string.sandbox_default_value));
                return;
            }
            // A non-blank key is saved exactly as typed, surrounding spaces included.
            this.fragment.settings.set(ConfigKey.SANDBOX_KEY, this.fragment.sandboxField.getText().toString(), true);
            this.fragment.showToast(this.fragment.getResources().getString(R.string.setting_value));
        } else if (viewId == R.id.btn_save_details) {
            String proxyHostValue = this.fragment.attHostField.getEditableText().toString();
            String portNoValue = this.fragment.portField.getEditableText().toString();
            // Both host and port are required. If either is empty, nothing is saved.
            if (TextUtils.isEmpty(proxyHostValue) || TextUtils.isEmpty(portNoValue)) {
                Toast.makeText(this.fragment.getActivity(), this.fragment.getResources().getString(R.string.fill_all_values), 0).show();
                return;
            } else {
                int portNo;
                try {
                    // A port that is not an int, such as "80a" or "99999999999", shows the same
                    // toast and saves nothing.
                    portNo = Integer.parseInt(portNoValue);
                } catch (NumberFormatException e) {
                    Toast.makeText(this.fragment.getActivity(), this.fragment.getResources().getString(R.string.fill_all_values), 0).show();
                    return;
                }
                // The port is saved as an int, and the client gets the same two values that are
                // saved.
                this.fragment.settings.set(ConfigKey.CSP_PROXY_END_POINT, proxyHostValue, true);
                this.fragment.settings.set(ConfigKey.CSP_PROXY_PORT, portNo, true);
                this.fragment.apiClient.setCspProxyPort(portNo);
                this.fragment.apiClient.setCspProxyEndPoint(proxyHostValue);
            }
        } else if (viewId == R.id.btn_save_dev_key) {
            String devKey = this.fragment.devKeyField.getEditableText().toString();
            String sdkEndpoint = this.fragment.sdkEndPointField.getEditableText().toString();
            // If either field is blank, both are replaced by defaults. Typing devKey "abc" with an
            // empty endpoint resets both to the SdkConfig values.
            if (TextUtils.isEmpty(devKey) || TextUtils.isEmpty(sdkEndpoint) || devKey.trim().length() == 0 || sdkEndpoint.trim().length() == 0) {
                Toast.makeText(this.fragment.getActivity(), this.fragment.getResources().getString(R.string.setting_default_value), 0).show();
                devKey = SdkConfig.getDevKey();
                sdkEndpoint = SdkConfig.getSdkEndpoint();
                this.fragment.devKeyField.setText(devKey);
                this.fragment.sdkEndPointField.setText(sdkEndpoint);
            }
            this.fragment.settings.set(ConfigKey.DEV_KEY, devKey, true);
            this.fragment.settings.set(ConfigKey.SDK_END_POINT, sdkEndpoint, true);
            this.fragment.apiClient.setServerEndpoint(sdkEndpoint);
            // The dev key is what the client receives as its device id.
            this.fragment.apiClient.setDeviceId(devKey);
        } else if (viewId == R.id.btn_save_freeway_details) {
            String freewayApiEndpointValue = this.fragment.freewayHostField.getText().toString();
            if (TextUtils.isEmpty(freewayApiEndpointValue) || freewayApiEndpointValue.trim().length() == 0) {
                Toast.makeText(this.fragment.getActivity(), this.fragment.getResources().getString(R.string.setting_default_value), 0).show();
                freewayApiEndpointValue = ApiEndpoints.getDefaultHost(this.fragment.settings);
                this.fragment.freewayHostField.setText(freewayApiEndpointValue);
                // A blank host saves an empty string, not the default host. The client and
                // RequestCallback still receive the default host below.
                this.fragment.settings.set(ConfigKey.FREEWAY_API_ENDPOINT, "", true);
            } else {
                this.fragment.settings.set(ConfigKey.FREEWAY_API_ENDPOINT, freewayApiEndpointValue, true);
            }
            // The version path is added only for the client and RequestCallback. The saved setting
            // keeps the bare host.
            this.fragment.apiClient.setAttEligibilityEndPoint(freewayApiEndpointValue + ApiEndpoints.getVersionPath());
            RequestCallback.setCustomEndpoint(freewayApiEndpointValue + ApiEndpoints.getVersionPath());
        } else if (viewId == R.id.authenticate_text) {
            // This branch leaves the launcher activity running, while the next branch finishes it
            // after starting AuthenticateActivity.
            this.fragment.startActivity(new Intent(this.fragment.getActivity(), AuthenticateActivity.class));
        } else if (viewId == R.id.next) {
            this.fragment.startActivity(new Intent(this.fragment.getActivity(), AuthenticateActivity.class));
            this.fragment.getActivity().finish();
        } else if (viewId == R.id.setting_text_container) {
            // Each tap on the settings text container is passed to onLogoTap.
            this.fragment.onLogoTap();
        }
    }
}
