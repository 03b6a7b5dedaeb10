package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.R;

/**
 * Send asks for the code for the detected number; edit opens the phone entry screen.
 */
class OtpClickListener implements View.OnClickListener {
    final OtpFragment fragment;

    OtpClickListener(OtpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.otp_send_btn) {
            this.fragment.sendCode();
        } else if (id == R.id.otp_edit_number) {
            this.fragment.editNumber();
        }
    }
}
