/*
 * Receives the result of the Branch session started by BranchCreditManager.startSession. It only
 * logs success or the error message; the universal object and link properties are not read.
 */
package com.meltario.freeway.android;

import com.core.lib.util.Logger;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

class BranchInitListener implements Branch.BranchUniversalReferralInitListener {
    final BranchCreditManager owner;
    BranchInitListener(BranchCreditManager owner) {
        this.owner = owner;
    }

    @Override
    public void onInitFinished(BranchUniversalObject buo, LinkProperties linkProps, BranchError error) {
        // A null error means the session started; no state in the owner changes on either path.
        if (error == null) {
            Logger.log("BranchIO", "Branch.io onInitFinished");
        } else {
            Logger.log("BranchIO", error.getMessage());
        }
    }
}
