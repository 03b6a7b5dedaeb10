/*
 * Handles the verification screen's buttons: it submits the four-field code or asks for a resend.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.R;

class VerifyButtonClickListener
    implements android.view.View.OnClickListener
{

    final VerificationActivity activity;

    VerifyButtonClickListener(VerificationActivity verificationactivity)
    {
        super();
        activity = verificationactivity;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.btn_submit)
        {
            // All four fields must be non-empty; if any one is empty, the enter-OTP toast is shown
            // and nothing is submitted.
            if (!activity.field1.getText().toString().equalsIgnoreCase("") && !activity.field2.getText().toString().equalsIgnoreCase("") && !activity.field3.getText().toString().equalsIgnoreCase("") && !activity.field4.getText().toString().equalsIgnoreCase(""))
            {
                // Joins the fields in order, so "1", "2", "3", "4" becomes "1234". The false flag
                // sets this manual entry apart from the SMS path.
                String s = (new StringBuilder()).append(activity.field1.getText().toString()).append(activity.field2.getText().toString()).append(activity.field3.getText().toString()).append(activity.field4.getText().toString()).toString();
                activity.submitOtp(s, false);
            } else
            {
                Utils.showToastResource(R.string.enter_otp, 0, false);
            }
        } else
        if (id == R.id.resend_otp_text_view)
        {
            // Clicks on any other view id are ignored.
            activity.resendOtp();
            return;
        }
    }
}
