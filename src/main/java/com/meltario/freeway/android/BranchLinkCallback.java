/*
 * Passes the outcome of BranchCreditManager.login's setIdentity call to the caller's
 * LinkResultListener as a single boolean. The referring params are ignored.
 */
package com.meltario.freeway.android;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

class BranchLinkCallback implements Branch.BranchReferralInitListener {
    final BranchCreditManager owner;
    final BranchCreditManager.LinkResultListener linkResultListener;
    BranchLinkCallback(BranchCreditManager owner, BranchCreditManager.LinkResultListener linkResultListener) {
        this.owner = owner;
        this.linkResultListener = linkResultListener;
    }

    @Override
    public void onInitFinished(JSONObject referringParams, BranchError error) {
        // A null listener makes the result go unreported.
        if (this.linkResultListener != null) {
            this.linkResultListener.onLinkResult(error == null);
        }
    }
}
