package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.Utils;

/**
 * Cancel on the VPN confirmation dialog: closes it without asking for consent, and records the
 * choice for the process timer.
 */
class VpnCancelClickListener implements View.OnClickListener {

    final FreewayCategoryActivity activity;

    VpnCancelClickListener(FreewayCategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.vpnConfirmDialog != null) {
            activity.vpnConfirmDialog.dismiss();
        }
        Utils.DialogFlag.IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED.setEnabled(true);
    }
}
