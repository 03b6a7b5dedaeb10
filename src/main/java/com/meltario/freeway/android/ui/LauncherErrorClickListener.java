package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.AppSettings;

/**
 * OK on the silent-logout dialog (505): the error is acknowledged, so the stored code goes back to
 * -1 and the dialog is not shown again on the next launch.
 */
class LauncherErrorClickListener implements AlertHelper.DialogButtonListener {

    final FreewayLauncherActivity activity;

    LauncherErrorClickListener(FreewayLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.preferences.putInt(AppSettings.ConfigKey.SILENT_LOGOUT_ERROR_CODE, -1, true);
    }
}
