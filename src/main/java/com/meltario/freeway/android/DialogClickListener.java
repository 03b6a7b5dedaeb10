/*
 * Handles the button of the error dialog shown by ErrorDialogRunnable. It sets sendBroadcasts and
 * opens sign-in on the current activity through the application.
 */
package com.meltario.freeway.android;

import android.view.View;

class DialogClickListener implements AlertHelper.DialogButtonListener {
    final ErrorDialogRunnable parent;
    DialogClickListener(ErrorDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View button) {
        SponsoredDataApplication.sendBroadcasts = true;
        parent.owner.openSignIn(SponsoredDataApplication.currentActivity);
    }
}
