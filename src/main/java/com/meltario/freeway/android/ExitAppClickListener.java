/*
 * Exit button of the "Location Off" dialog shown by LocationFixProvider.handleNoLocationFix. A
 * click hands the captured activity to the application's finishActivity and does not dismiss the
 * dialog first.
 */
package com.meltario.freeway.android;

import android.view.View;

import com.meltario.freeway.android.ui.BaseActivity;

class ExitAppClickListener implements AlertHelper.DialogButtonListener {

    final LocationFixProvider provider;
    final BaseActivity uiHost;

    ExitAppClickListener(LocationFixProvider provider, BaseActivity uiHost) {
        this.provider = provider;
        this.uiHost = uiHost;
    }



    @Override
    public void onClick(View view) {
        provider.activity.finishActivity(uiHost);
    }
}
