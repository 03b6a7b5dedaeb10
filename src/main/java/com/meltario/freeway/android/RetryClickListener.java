/*
 * Retry button of the "No Location" dialog. It dismisses that dialog and runs handleNoLocationFix
 * again, which rechecks the providers and shows either the settings dialog or a fresh 30-second
 * wait.
 */
package com.meltario.freeway.android;

import android.view.View;

import com.core.lib.util.Logger;

class RetryClickListener implements AlertHelper.DialogButtonListener {

    final LocationTimeoutCallback timeoutCallback;

    RetryClickListener(LocationTimeoutCallback timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
    }


    @Override
    public void onClick(View view) {
        Logger.log("LocationService", "setupLocationFixWaitingTimer-> calling update location");
        timeoutCallback.uiHost.errorHandler.dismissDialog(520);
        timeoutCallback.provider.handleNoLocationFix();
    }
}
