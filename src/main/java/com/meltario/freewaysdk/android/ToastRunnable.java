/*
 * Shows a message as a short Toast using the context from ContextProvider. EligibilityChecker
 * posts it to its Handler, so the toast is created on that handler's looper thread.
 */
package com.meltario.freewaysdk.android;

import android.widget.Toast;

import com.core.lib.app.ContextProvider;

class ToastRunnable implements Runnable {
    final EligibilityChecker owner;
    final String message;

    ToastRunnable(EligibilityChecker owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(ContextProvider.getContext(), this.message, Toast.LENGTH_SHORT).show();
    }
}
