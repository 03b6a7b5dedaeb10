/*
 * Shows an error dialog on the current activity. Its button leads to sign-in through
 * DialogClickListener, and the method goes straight to sign-in when the activity has no error
 * handler. Both paths set sendBroadcasts before openSignIn runs.
 */
package com.meltario.freeway.android;

import android.content.Context;


class ErrorDialogRunnable implements Runnable {
    final SponsoredDataApplication owner;
    final Context context;
    final String message;
    ErrorDialogRunnable(SponsoredDataApplication owner, Context context, String message) {
        this.owner = owner;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        // Reads currentActivity when run, not when created, so it depends on a current activity
        // existing at that moment.
        AlertHelper dialogs = SponsoredDataApplication.currentActivity.errorHandler;
        if (dialogs != null) {
            dialogs.showDialog(this.context.getResources().getString(R.string.dialog_heading_error),
                    this.message,
                    this.context.getResources().getString(R.string.dialog_button_text_ok), new DialogClickListener(this), null, null, 505);

        } else {
            // we need to open the login screen
            SponsoredDataApplication.sendBroadcasts = true;
            this.owner.openSignIn(SponsoredDataApplication.currentActivity);
        }
    }
}
