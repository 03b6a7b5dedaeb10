/*
 * "OK" button of the "Location Off" dialog. It starts the fix-wait progress dialog and 30-second
 * timeout first, then opens the system location settings screen. When the user returns, either a
 * fix arrives or the timeout dialog appears.
 */
package com.meltario.freeway.android;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.meltario.freeway.android.ui.BaseActivity;

class OpenSettingsClickListener implements AlertHelper.DialogButtonListener {

    final LocationFixProvider provider;
    final BaseActivity uiHost;

    OpenSettingsClickListener(LocationFixProvider provider, BaseActivity uiHost) {
        this.provider = provider;
        this.uiHost = uiHost;
    }



    @Override
    public void onClick(View view) {
        provider.startFixWaitTimer(uiHost);
        uiHost.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
