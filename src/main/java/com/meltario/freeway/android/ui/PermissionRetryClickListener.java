/*
 * Retry button of alert 522. It closes that alert and shows again the permission dialog held by
 * the helper, which it reaches through the settings listener that created it.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.AlertHelper;

class PermissionRetryClickListener implements AlertHelper.DialogButtonListener {

    final PermissionSettingsClickListener owner;

    PermissionRetryClickListener(PermissionSettingsClickListener listener) {
        owner = listener;
    }

    @Override
    public void onClick(View v) {
        owner.owner.errorHandler
                .dismissDialog(522);
        owner.owner.dialog.show();

    }

}
