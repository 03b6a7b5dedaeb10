/*
 * Handles the confirmation dialog's OK button. It restores the orange action bar, dismisses the
 * dialog, then sends the request through requestVerificationCode, which shows the progress dialog.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.R;

class ConfirmDialogClickListener implements View.OnClickListener {
    final AuthenticateFragment authenticateFragmentObject;

    ConfirmDialogClickListener(AuthenticateFragment authenticateFragmentObject) {
        this.authenticateFragmentObject = authenticateFragmentObject;
    }

    @Override
    public void onClick(View v) {
        this.authenticateFragmentObject.actionBarLayout.setBackgroundColor(this.authenticateFragmentObject.getResources().getColor(R.color.orange));
        this.authenticateFragmentObject.dialog.dismiss();
        this.authenticateFragmentObject.requestVerificationCode();
    }
}
