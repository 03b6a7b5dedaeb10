/*
 * Retry button handler for the no-internet dialog.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.AlertHelper;

class RetryClickListener
    implements AlertHelper.DialogButtonListener
{

    final BaseLauncherActivity launcher;

    RetryClickListener(BaseLauncherActivity baselauncheractivity)
    {
        super();
        launcher = baselauncheractivity;
    }

    @Override
    public void onClick(View view)
    {
        // Closes dialog 503 before the check, so the check can show a fresh dialog if the device
        // is still offline.
        launcher.errorHandler.dismissDialog(503);
        BaseLauncherActivity.retryConnectionCheck(launcher);
    }
}
