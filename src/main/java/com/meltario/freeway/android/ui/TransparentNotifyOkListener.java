package com.meltario.freeway.android.ui;

import android.view.View;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.Utils;
import com.meltario.smb.backgroundtask.CheckRunningProcessTimer;

/**
 * The button click listener for <code>TransparentNotifyActivity</code>.
 */
class TransparentNotifyOkListener implements View.OnClickListener {

    final TransparentNotifyActivity activity;

    TransparentNotifyOkListener(TransparentNotifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Utils.DialogFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(true);
        // finish() only schedules closing, so getIntent() still works on the next line.
        activity.finish();
        // Hand the app name from the intent to the process timer
        ServiceLocator.get(CheckRunningProcessTimer.class).
                setLastAppName(activity.getIntent().getExtras().getString("appName"));

    }

}
