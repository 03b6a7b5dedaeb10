/*
 * Reads an upgrade URL from the launching intent and shows a force-upgrade dialog through the
 * inherited errorHandler. The positive button and ForceUpgradePositiveListener are added only when
 * a non-empty URL is present, while the negative button with ForceUpgradeClickListener is always
 * passed.
 */
package com.meltario.smb.backgroundtask;

import android.os.Bundle;
import android.text.TextUtils;

import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.R;

public class ForceUpgradeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields null, which leaves the dialog without a positive button.
        showForceUpgradeDialog(getIntent().getStringExtra("key_is_force_upgrade_app"));
	}

	public void showForceUpgradeDialog(String upgradeUrl) {
        String positiveBtnText = null;
        AlertHelper.DialogButtonListener positiveClickListener = null;
        // TextUtils.isEmpty also treats null as empty. In this case both the button text and the
        // listener stay null.
        if (upgradeUrl == null || TextUtils.isEmpty(upgradeUrl)) {
            positiveClickListener = null;
        } else {
            positiveBtnText = getResources().getString(R.string.dialog_force_update_positive_button);
            positiveClickListener = new ForceUpgradePositiveListener(
                    ForceUpgradeActivity.this, upgradeUrl);
        }

        // When errorHandler is null, no dialog is shown.
        if (errorHandler != null) {
            errorHandler.showDialog(getResources().getString(R.string.dialog_force_update_header),
                    getResources().getString(R.string.dialog_force_update_message),positiveBtnText,positiveClickListener,getResources().getString(R.string.dialog_force_update_negative_button),
                    new ForceUpgradeClickListener(ForceUpgradeActivity.this),507);
        }
	}

}
