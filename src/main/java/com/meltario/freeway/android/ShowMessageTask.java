/*
 * Runnable posted to the main looper that shows the given message as a long toast; the owner field
 * is never read.
 */
package com.meltario.freeway.android;

import android.widget.Toast;

class ShowMessageTask implements Runnable {
    final DenominationManager owner;
    final String message;

    ShowMessageTask(DenominationManager owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        Utils.showToast(message, Toast.LENGTH_LONG, true);
    }
}
