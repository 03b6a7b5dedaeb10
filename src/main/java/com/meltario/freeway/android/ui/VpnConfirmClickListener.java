package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.vpn.ui.BaseVpnActivity;

/**
 * OK on the VPN confirmation dialog: closes it and opens the system VPN consent screen. The flag
 * tells the process timer that the next screen is the app's own system dialog.
 */
class VpnConfirmClickListener implements View.OnClickListener {

    final FreewayCategoryActivity activity;

    /**
     * The activity that asked for the consent; the result comes back to it.
     */
    final Activity requester;

    final Intent consentIntent;

    VpnConfirmClickListener(FreewayCategoryActivity activity, Activity requester, Intent consentIntent) {
        this.activity = activity;
        this.requester = requester;
        this.consentIntent = consentIntent;
    }

    @Override
    public void onClick(View v) {
        if (activity.vpnConfirmDialog != null) {
            activity.vpnConfirmDialog.dismiss();
        }
        Utils.DialogFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(true);
        requester.startActivityForResult(consentIntent, BaseVpnActivity.VPN_REQUEST_CODE);
    }
}
