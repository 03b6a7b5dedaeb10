/*
 * OK button of TransparentNotifyActivity. It sets the IS_NOTIFICATION_DIALOG_OK_SELECTED flag and
 * then finishes the activity.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.Utils;

/**
 * The button click listener for this {@link TransparentNotifyActivity}
 */
class TransparentNotificationOkListener implements View.OnClickListener {

    final TransparentNotifyActivity activity;

    TransparentNotificationOkListener(TransparentNotifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Utils.DialogFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(true);
        activity.finish();

    }

}
