/*
 * Runnable posted to the main looper that delivers a refresh result. It reads the owner's listener
 * at run time, so a listener cleared before then gets nothing.
 */
package com.meltario.freeway.android;

class NotifyListenerTask implements Runnable {
    final DenominationManager owner;
    final boolean enabled;

    NotifyListenerTask(DenominationManager owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onRefreshed(enabled);
        }
    }
}
