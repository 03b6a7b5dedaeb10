/*
 * Runs BranchCreditManager.pruneCreditHistory on its own thread; checkCreditTimers starts it when
 * the history timer elapses.
 */
package com.meltario.freeway.android;

class CreditHistoryThread extends Thread {

    final BranchCreditManager owner;
    CreditHistoryThread(BranchCreditManager owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.pruneCreditHistory();
    }
}
