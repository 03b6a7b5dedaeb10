/*
 * On each change to the watched field, non-empty text moves focus on to field3. Empty text moves
 * focus to field1 and puts the cursor at the end of field1's text. For example, typing one
 * character jumps ahead and clearing it goes back. The other two callbacks do nothing.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The first field text change listener for
 * <code>VerificationActivity</code>.
 */
class VerificationFirstFieldWatcher implements TextWatcher {
    final VerificationActivity activity;

    VerificationFirstFieldWatcher(VerificationActivity activity) {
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
        if (s.toString().length() > 0) {
            activity.field3.requestFocus();
        } else {
            activity.field1.requestFocus();

            activity.field1.setSelection(activity.field1.getText()
                    .toString().length());
        }

    }

}
