/*
 * Dialog button listener that, when pressed, clears the stored new-registered-user bonus message
 * by writing null under its key in the activity's preferences.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.AppSettings;

class BonusMessageClickListener implements AlertHelper.DialogButtonListener {

    final FreewayCategoryActivity activity;

    BonusMessageClickListener(FreewayCategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        activity.preferences.putString(AppSettings.ConfigKey.MESSAGE_FOR_NEW_REGISTERED_USER_BONUS, null, true);
    }
}
