/*
 * Shows the reward alert that BranchCreditManager.showRewardMessage posts to the current
 * activity's UI thread. Nothing is shown when no dialog helper was created.
 */
package com.meltario.freeway.android;

class ShowRewardRunnable implements Runnable {
    final BranchCreditManager owner;
    final AlertHelper dialogs;
    final String title;
    final String message;
    ShowRewardRunnable(BranchCreditManager owner, AlertHelper dialogs, String title, String message){
        this.owner = owner;
        this.dialogs = dialogs;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        if (this.dialogs != null) {
            this.dialogs.showAlert(title, message, 527);
        }
    }
}
