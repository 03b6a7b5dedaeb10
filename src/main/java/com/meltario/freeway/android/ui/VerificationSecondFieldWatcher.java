/*
 * On each change to the watched field, non-empty text moves focus on to field4. Empty text returns
 * focus to field2 and puts the cursor after field2's last character, so deleting steps back one
 * field. afterTextChanged and beforeTextChanged do nothing.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The second field text change listener for
 * <code>VerificationActivity</code>.
 */
class VerificationSecondFieldWatcher implements TextWatcher {

    final VerificationActivity activity;

    VerificationSecondFieldWatcher(VerificationActivity activity) {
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
            activity.field4.requestFocus();
        } else {
            activity.field2.requestFocus();

            activity.field2.setSelection(activity.field2.getText()
                    .toString().length());
        }
    }

}
