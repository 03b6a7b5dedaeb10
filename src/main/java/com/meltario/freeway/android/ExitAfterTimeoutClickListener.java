/*
 * Exit button of the "No Location" dialog built by LocationTimeoutCallback. It dismisses that
 * dialog by its id 520, then asks the application to finish the activity that showed it.
 */
package com.meltario.freeway.android;

import android.view.View;

class ExitAfterTimeoutClickListener implements AlertHelper.DialogButtonListener {

    final LocationTimeoutCallback timeoutCallback;

    ExitAfterTimeoutClickListener(LocationTimeoutCallback timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
    }



    @Override
    public void onClick(View view) {
        timeoutCallback.uiHost.errorHandler.dismissDialog(520);
        timeoutCallback.provider.activity.finishActivity(timeoutCallback.uiHost);
    }
}
