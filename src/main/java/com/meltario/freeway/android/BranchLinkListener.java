/*
 * Receives the short URL produced by createBranchLink. It caches the URL in the owner under key
 * and value, which hold the source and the message id.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

class BranchLinkListener implements Branch.BranchLinkCreateListener {
    final BranchCreditManager owner;
    final String key;
    final String value;
    final String title;
    BranchLinkListener(BranchCreditManager owner, String key, String value, String title) {
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.title = title;
    }

    @Override
    public void onLinkCreate(String url, BranchError error) {
        // Only a successful, non-empty URL is cached, so failed attempts are retried on the next
        // generateLink.
        if (error == null && !TextUtils.isEmpty(url)) {
            this.owner.saveBranchUrl(this.key, this.value, url);
        }
        // The listener is notified on every outcome, failed ones included.
        this.owner.notifyListener(this.key, this.title, url);
    }
}
