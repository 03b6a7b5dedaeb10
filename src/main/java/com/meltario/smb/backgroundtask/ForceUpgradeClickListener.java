/*
 * AlertHelper dialog button listener that finishes the ForceUpgradeActivity it was created with
 * when the button is clicked.
 */
package com.meltario.smb.backgroundtask;

import android.view.View;

import com.meltario.freeway.android.AlertHelper;

/**
 * Closes the activity when clicked.
 *
 */
class ForceUpgradeClickListener implements AlertHelper.DialogButtonListener {

    final ForceUpgradeActivity activity;

    ForceUpgradeClickListener(ForceUpgradeActivity pActivity) {
        super();
        activity = pActivity;
    }

    @Override
    public void onClick(final View arg0) {

        activity.finish();

    }
}
