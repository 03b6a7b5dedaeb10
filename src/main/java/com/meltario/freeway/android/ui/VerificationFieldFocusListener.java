package com.meltario.freeway.android.ui;

import android.view.View;
import android.widget.TextView;

import com.meltario.freeway.android.AlertHelper;

/**
 * Dialog button listener for <code>VerificationActivity</code> that keeps
 * the clicked view as its message view.
 */
class VerificationFieldFocusListener implements AlertHelper.DialogButtonListener {

    final VerificationActivity activity;

    VerificationFieldFocusListener(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Assumes the clicked view is a TextView; any other view throws ClassCastException.
        activity.messageView = (TextView) v;
    }

}
