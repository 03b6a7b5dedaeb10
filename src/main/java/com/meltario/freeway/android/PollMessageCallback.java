/*
 * Handles poll ticks for TopupStatusManager. Each MESSAGE_TICK reads the stored pending top-up id
 * and auth token, requests that top-up's status while both are set, and stops polling otherwise.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

class PollMessageCallback implements Handler.Callback {
    final TopupStatusManager owner;

    PollMessageCallback(TopupStatusManager owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {

            // message posted by the poll schedule
            case TaskScheduler.MESSAGE_TICK:
                int topupId = owner.settings.getInt(AppSettings.ConfigKey.PENDING_TOPUP_ID_FOR_EVENT, true);
                String empty = owner.settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true);
                if (!TextUtils.isEmpty(empty) && topupId != 0) {
                    owner.requestTopupStatus(topupId);
                    break;
                } else {
                    owner.stopPolling();
                }
        }

        // Returning false lets the Handler's own handleMessage run for the message as well.
        return false;
    }
}
