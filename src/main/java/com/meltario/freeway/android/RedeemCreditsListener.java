/*
 * Handles Branch's answer to redeemRewards. On success it adds this batch to the stored pending
 * amount and sends the whole pending total to the server, not just this batch. For example, 2
 * already pending plus 5 sends 7. Any failure ends the claim and refreshes the count.
 */
package com.meltario.freeway.android;

import com.core.lib.util.Logger;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

/*package*/ class RedeemCreditsListener implements Branch.BranchReferralStateChangedListener {
    final BranchCreditManager owner;
    final int creditPoints;
    RedeemCreditsListener(BranchCreditManager owner, int creditPoints) {
        this.owner = owner;
        this.creditPoints = creditPoints;
    }

    @Override
    public void onStateChanged(boolean changed, BranchError error) {
        if (error == null && changed) {
            // add to pending credits
            int pendingCredits = this.owner.addPendingCredits(this.creditPoints);
            // sync with the server
            this.owner.sendCreditsToServer(pendingCredits);
        } else {
            // Nothing is added to pending here, so credits that Branch did not redeem are not sent
            // to the server.
            Logger.log("BranchIO", "redeemCreditsFromBranch error :" + error);
            this.owner.redeeming = false;
            this.owner.notifyPendingCount();
        }
    }
}
