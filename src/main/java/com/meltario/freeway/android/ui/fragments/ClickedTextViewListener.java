/*
 * Handed to the progress dialog in requestVerificationCode. When the dialog calls it, the view is
 * stored as the fragment's statusText, which AuthenticateCallback rewrites on a reply with a
 * userId. The view must be a TextView or the cast fails.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;
import android.widget.TextView;

import com.meltario.freeway.android.AlertHelper;

class ClickedTextViewListener implements AlertHelper.DialogButtonListener {
    final AuthenticateFragment authenticateFragmentObject;

    ClickedTextViewListener(AuthenticateFragment authenticateFragmentObject) {
        this.authenticateFragmentObject = authenticateFragmentObject;
    }

    @Override
    public void onClick(View view) {
        this.authenticateFragmentObject.statusText = (TextView) view;
    }
}
