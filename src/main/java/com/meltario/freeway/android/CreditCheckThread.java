package com.meltario.freeway.android;

/**
 * Runs claimCredits off the caller's thread. The Branch callbacks finish the chain.
 */
class CreditCheckThread extends Thread {

    final BranchCreditManager owner;
    CreditCheckThread(BranchCreditManager owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        // get credit points from server and redeem credits from branch
        this.owner.claimCredits();
    }
}
