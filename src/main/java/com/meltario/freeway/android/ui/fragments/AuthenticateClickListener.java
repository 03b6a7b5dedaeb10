/*
 * Routes clicks from the phone-entry screen to AuthenticateFragment by view id, reading and
 * changing its package-private fields. The OK path runs validatePhoneInput, then checks
 * termsAccepted, then normalises the number and opens the confirmation dialog. The terms checkbox
 * frame toggles the termsAccepted flag that this path reads. Other ids hide the keyboard, open the
 * country picker for a result, jump straight to VerificationActivity, or ask AuthenticateActivity
 * to show another fragment.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.ui.AuthenticateActivity;
import com.meltario.freeway.android.ui.BaseLauncherActivity;
import com.meltario.freeway.android.ui.CountryListActivty;
import com.meltario.freeway.android.ui.VerificationActivity;

class AuthenticateClickListener implements View.OnClickListener {
    final AuthenticateFragment authenticateFragmentObject;

    AuthenticateClickListener(AuthenticateFragment authenticateFragmentObject) {
        this.authenticateFragmentObject = authenticateFragmentObject;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.ok_btn) {
            // validatePhoneInput shows its own alert when it fails, so nothing more is done here.
            if (this.authenticateFragmentObject.validatePhoneInput()) {
                if (this.authenticateFragmentObject.termsAccepted) {
                    // The darker colour stays while the confirmation dialog is open. Both dialog
                    // buttons set it back to orange.
                    this.authenticateFragmentObject.actionBarLayout.setBackgroundColor(this.authenticateFragmentObject.getResources().getColor(R.color.orange_pressed));
                    // The normalised number is written back before the dialog reads the field, so
                    // "0712345678" is confirmed as "712345678".
                    this.authenticateFragmentObject.phoneNumberField.setText(this.authenticateFragmentObject.getNormalizedPhoneNumber());
                    this.authenticateFragmentObject.showConfirmDialog();
                } else if (this.authenticateFragmentObject.host != null) {
                    this.authenticateFragmentObject.host.showAlert(Utils.getStringResource(R.string.dialog_header_alert), Utils.getStringResource(R.string.terms_of_service_error_message), 538);
                }
            }
        } else if (viewId == R.id.authenticate_activity_container) {
            ((BaseLauncherActivity) this.authenticateFragmentObject.getActivity()).hideKeyboard();
        } else if (viewId == R.id.country_name) {
            // Request code 540 is the one onActivityResult handles to take the picked country.
            this.authenticateFragmentObject.startActivityForResult(new Intent(this.authenticateFragmentObject.getActivity(), CountryListActivty.class), 540);
        } else if (viewId == R.id.already_have_activation_code) {
            this.authenticateFragmentObject.startActivity(new Intent(this.authenticateFragmentObject.getActivity(), VerificationActivity.class));
            // Finishing removes this screen, so Back from verification does not return to it.
            this.authenticateFragmentObject.getActivity().finish();
        } else if (viewId == R.id.terms_of_service_checkbox_frame) {
            this.authenticateFragmentObject.termsAccepted = !this.authenticateFragmentObject.termsAccepted;
            // The checkbox image is kept in step with the flag, which starts as false.
            this.authenticateFragmentObject.termsCheckbox.setImageResource(this.authenticateFragmentObject.termsAccepted ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
        } else if (viewId == R.id.back_btn) {
            ((AuthenticateActivity) this.authenticateFragmentObject.getActivity()).showFragment(true, new Bundle());
        }
    }
}
