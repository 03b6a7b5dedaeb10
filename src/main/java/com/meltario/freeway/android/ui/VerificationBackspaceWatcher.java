/*
 * Watches one verification field. When a change leaves that field empty, it moves focus to field3
 * and puts the cursor at the end of field3's text, so deleting the last character steps back one
 * field. afterTextChanged and beforeTextChanged do nothing.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The field text change listener for moving the focus backward for
 * <code>VerificationActivity</code>.
 */
class VerificationBackspaceWatcher implements TextWatcher {

    final VerificationActivity activity;

    VerificationBackspaceWatcher(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        if (s.toString().length() <= 0) {
            activity.field3.requestFocus();

            activity.field3.setSelection(activity.field3.getText()
                    .toString().length());
        }

    }

}
