/*
 * Runs when the location-fix wait scheduled by LocationFixProvider.startFixWaitTimer expires
 * without being cancelled. It swaps the progress dialog for a "No Location" dialog offering retry
 * or exit. Both button listeners receive this object so they can reach the same provider and
 * activity.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;

import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.R;

class LocationTimeoutCallback implements Handler.Callback {

    final LocationFixProvider provider;
    final BaseActivity uiHost;

    LocationTimeoutCallback(LocationFixProvider provider, BaseActivity uiHost) {
        this.provider = provider;
        this.uiHost = uiHost;
    }



    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // Posted by the scheduler when the fix wait has elapsed
            case TaskScheduler.MESSAGE_TICK: {
                // The progress dialog and this dialog share id 520, so the progress dialog must be
                // dismissed before the new one is shown under the same id.
                uiHost.errorHandler.dismissDialog(520);
                uiHost.errorHandler.showDialog("No Location",
                        "We are unable to get a location fix. In order to validate sponsored"
                        + " content offerings, we need to get your current "
                        + "location. Please turn on device's location services and retry."
                        , provider.activity.getResources().getString(R.string.retry)
                        , new RetryClickListener(this)
                        , provider.activity.getResources().getString(R.string.exit_app)
                        , new ExitAfterTimeoutClickListener(this)
                        , 520);

                break;
            }
        }
        // Messages with any other what value are ignored. Returning false leaves them to the
        // Handler's own handleMessage.
        return false;
    }
}
