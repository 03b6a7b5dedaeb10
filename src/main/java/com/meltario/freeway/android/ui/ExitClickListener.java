package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.SponsoredDataApplication;

/**
 * Exit button of the force-upgrade dialog: leaves the app through the application's finish path
 * (timers stopped, every screen finished).
 */
class ExitClickListener implements View.OnClickListener {

    final FreewayLauncherActivity activity;

    ExitClickListener(FreewayLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ((SponsoredDataApplication) activity.getApplication()).finishActivity(activity);
    }
}
