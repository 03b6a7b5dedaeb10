/*
 * Runs DenominationManager.fetchDenominations on its own thread, so the web call starts off the
 * caller's thread.
 */
package com.meltario.freeway.android;

class DenominationRefreshThread extends Thread {
    final DenominationManager owner;

    DenominationRefreshThread(DenominationManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.fetchDenominations();
    }

}
