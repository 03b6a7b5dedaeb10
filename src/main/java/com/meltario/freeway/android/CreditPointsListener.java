/*
 * Handles the Branch loadRewards result started by fetchCreditPoints. On a changed balance it
 * either redeems the credits or ends the claim. On an error or an unchanged balance, it resends
 * any stored pending credits to the server or ends the claim.
 */
package com.meltario.freeway.android;

import com.core.lib.util.Logger;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

class CreditPointsListener implements Branch.BranchReferralStateChangedListener {
    final BranchCreditManager owner;
    CreditPointsListener(BranchCreditManager owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(boolean changed, BranchError error) {
        // Both an error and an unchanged balance take the else branch, so earlier pending credits
        // still get sent.
        if (error == null && changed) {
            // credits changed, read the credit points from branch
            int creditPoints = this.owner.branch.getCredits();
            // take the decision to reedem credits
            if (this.owner.hasPendingCredits(creditPoints)) {
                this.owner.redeemCredits(creditPoints);
            } else {
                // Ending here clears redeeming, which lets the next claimCredits start a new
                // fetch.
                this.owner.redeeming = false;
                this.owner.notifyPendingCount();
            }
        } else {
            Logger.log("BranchIO", "getCreditPointFromBranch error :" + error);
            // check for pending credits to redeem
            int pendingCredits = this.owner.settings.getInt(AppSettings.ConfigKey.PENDING_BRANCH_CREDIT_TO_REDEEM, true);
            if (pendingCredits > 0) {
                this.owner.sendCreditsToServer(pendingCredits);
            } else {
                this.owner.redeeming = false;
                this.owner.notifyPendingCount();
            }
        }
    }
}
