package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.Utils;

/**
 * Update button of the force-upgrade dialog: opens this app's store page. The dialog stays, so
 * the old version cannot be used.
 */
class UpgradeClickListener implements View.OnClickListener {

    final FreewayLauncherActivity activity;

    UpgradeClickListener(FreewayLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Utils.openPlayStore(activity, activity.getPackageName());
    }
}
