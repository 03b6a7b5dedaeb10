/*
 * Routes clicks on the top-up screen by view id to submit, finish, back and check status. Submit
 * needs an operator, rate and amount, and a stored balance that covers the amount; it then guards
 * against a second request before calling submitTopUp. Finish clears the stored pending top-up and
 * its PIN data. Check status starts polling when a pending id exists. The listener works directly
 * on TopUpActivity fields and shares the PENDING_TOPUP_ID setting with TopUpRequestCallback, which
 * sets it.
 */
package com.meltario.freeway.android.ui;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.util.ByteScale;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.UnitFactors;
import com.meltario.smb.apps.AppUtils;

/**
 * The button click listener for all button views for
 * <code>TopUpActivity</code>.
 */
class TopUpClickListener implements View.OnClickListener {

    final TopUpActivity activity;

    TopUpClickListener(TopUpActivity topUpActivity) {
        this.activity = topUpActivity;
    }

    @Override
    public void onClick(View v) {

        int clickedButton = v.getId();

        if (clickedButton == R.id.submit_btn) {

            // If any of the three selections is empty, the click does nothing and shows no
            // message.
            if (!TextUtils.isEmpty(activity.operatorName)
                    && !TextUtils.isEmpty(activity.selectedRate)
                    && !TextUtils.isEmpty(activity.selectedAmount)) {
                double currentBalance = UnitFactors.toDouble(activity.preferences.getString(AppSettings.ConfigKey.BALANCE, true));
                int selectedAmount = UnitFactors.toInt(activity.selectedAmount);
                // Example: a balance of 50 with an amount of 100 gives 50 < 100, so the status
                // text shows the insufficient amount message with the minimum top-up, built from
                // DATA_RATE and MIN_TOPUP and formatted by ByteScale. The method then returns
                // without submitting. A zero balance is blocked even when the amount is 0.
                if (currentBalance == 0.0 || currentBalance < selectedAmount) {
                    ByteScale.FormattedNumber formattedAmount = ByteScale.format
                            (Utils.toByteCount(activity.preferences.getString(AppSettings.ConfigKey.DATA_RATE, true), activity.preferences.getString(AppSettings.ConfigKey.MIN_TOPUP, true)), null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                    activity.statusText.setVisibility(View.VISIBLE);
                    activity.statusText.setText(Html.fromHtml(String.format(activity
                            .getResources()
                            .getString(
                                    R.string.insufficient_amount_text),formattedAmount.getValue())));
                    return;
                }
                activity.statusText.setVisibility(View.GONE);

                // Submits only when no request is running, the button is enabled and no pending id
                // above 0 is stored. The flag and the button are changed before the request so a
                // double tap cannot send twice; TopUpRequestCallback restores both.
                if (!activity.submitInProgress && activity.submitButton.isEnabled()
                        && activity.preferences.getInt(AppSettings.ConfigKey.PENDING_TOPUP_ID, true) <= 0) {
                    activity.submitInProgress = true;
                    AppUtils.setViewEnabled(activity.submitButton, false);
                    activity.submitTopUp();
                }
            }
        } else if (clickedButton == R.id.finish_btn) {
            activity.checkBalanceSection();
            activity.pendingContainer.setVisibility(View.GONE);
            activity.statusText.setVisibility(View.GONE);
            activity.failContainer.setVisibility(View.GONE);
            activity.submitButton.setVisibility(View.VISIBLE);
            // A non-zero pending id is saved as completed before both id settings are reset to 0
            // below.
            if (activity.preferences.getInt(AppSettings.ConfigKey.PENDING_TOPUP_ID, true) != 0) {
                activity.saveCompletedPinTopUpId(Integer.toString(activity.preferences.getInt(AppSettings.ConfigKey.PENDING_TOPUP_ID, true)));
            }
            activity.preferences.put(AppSettings.ConfigKey.TOPUP_PIN_CODE, null, true);
            activity.preferences.put(
                    AppSettings.ConfigKey.PIN_BASED_TOPUP_INSTRUCTION, null, true);

            activity.preferences.put(AppSettings.ConfigKey.PENDING_TOPUP_ID, 0, true);
            activity.preferences.put(AppSettings.ConfigKey.PENDING_TOPUP_ID_FOR_EVENT, 0, true);
        } else if (clickedButton == R.id.back_btn) {
            activity.finish();
        } else if (clickedButton == R.id.checktopup_statusbtn) {

            int topupId = activity.preferences.getInt
                    (AppSettings.ConfigKey.PENDING_TOPUP_ID, true);
            Logger.log("Topup", "Topup Id" + topupId);
            // An id of 0 means there is no pending top-up to poll. Otherwise the button is
            // disabled and greyed, and this listener does not re-enable it.
            if (topupId != 0) {
                AppUtils.setViewEnabled(activity.checkStatusButton, false);
                activity.checkStatusButton.setTextColor(activity.getResources()
                        .getColor(R.color.silver));
                activity.pinTopUpHelper.startPolling();
            }
        }
    }
}
