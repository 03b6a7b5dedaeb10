package com.meltario.freeway.android.ui.fragments;

/**
 * Shows a setup status in the progress dialog's text view. Posted to the UI thread by
 * AuthFragment; does nothing while no text view is held.
 */
class StatusRunnable implements Runnable {
    final AuthFragment fragment;
    final String status;

    StatusRunnable(AuthFragment fragment, String status) {
        this.fragment = fragment;
        this.status = status;
    }

    @Override
    public void run() {
        if (this.fragment.statusText != null) {
            this.fragment.statusText.setText(this.status);
        }
    }
}
