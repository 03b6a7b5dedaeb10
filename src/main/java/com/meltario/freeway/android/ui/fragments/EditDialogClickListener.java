/*
 * Handles the confirmation dialog's Edit button. It restores the orange action bar and dismisses
 * the dialog without sending anything, so the entered number stays in the field for changes.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.R;

class EditDialogClickListener implements View.OnClickListener {
    final AuthenticateFragment authenticateFragmentObject;

    EditDialogClickListener(AuthenticateFragment authenticateFragmentObject) {
        this.authenticateFragmentObject = authenticateFragmentObject;
    }

    @Override
    public void onClick(View v) {
        this.authenticateFragmentObject.actionBarLayout.setBackgroundColor(this.authenticateFragmentObject.getResources().getColor(R.color.orange));
        this.authenticateFragmentObject.dialog.dismiss();
    }
}
