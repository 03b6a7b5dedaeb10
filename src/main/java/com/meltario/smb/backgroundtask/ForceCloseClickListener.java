/*
 * Click listener that finishes the ForceCloseDialogActivity it was created with.
 */
package com.meltario.smb.backgroundtask;

import android.view.View;

/**
 * Closes the activity when clicked.
 * 
 *
 */
class ForceCloseClickListener implements View.OnClickListener {

    final ForceCloseDialogActivity activity;

    ForceCloseClickListener(ForceCloseDialogActivity pActivity) {
        super();
        activity = pActivity;
    }

    @Override
    public void onClick(final View arg0) {

        activity.finish();

    }
}
