package com.meltario.smb.backgroundtask;

import android.view.View;

import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.R;

/**
 * Upgrade button of the force-upgrade dialog: opens the upgrade link, then closes the activity.
 */
class ForceUpgradePositiveListener implements AlertHelper.DialogButtonListener {

    final ForceUpgradeActivity activity;

    final String upgradeUrl;

    ForceUpgradePositiveListener(ForceUpgradeActivity pActivity, String pUpgradeUrl) {
        super();
        activity = pActivity;
        upgradeUrl = pUpgradeUrl;
    }

    @Override
    public void onClick(final View arg0) {

        // When nothing can open the link, a toast says so.
        Utils.openUrl(activity, upgradeUrl, activity.getString(R.string.can_not_launch));
        activity.finish();

    }
}
