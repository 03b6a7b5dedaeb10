/*
 * Handler that refreshes the offer manager's ongoing status on its own Looper thread, once for
 * each empty message a timer tick posts.
 */
package com.meltario.smb.backgroundtask;

import android.os.Handler;
import android.os.Message;

/**
 * Called every polling session.
 * 
 *
 */
class RefreshHandler extends Handler {

    final CheckRunningProcessTimer owner;

    RefreshHandler(CheckRunningProcessTimer cm) {
        owner = cm;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.offerManager.updateOngoingStatus();

    }

}
