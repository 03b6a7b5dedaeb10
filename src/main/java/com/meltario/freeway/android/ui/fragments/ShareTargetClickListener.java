/*
 * Turns a tap on a grid tile into a link request tagged with that tile's package.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;
import android.widget.AdapterView;

class ShareTargetClickListener implements AdapterView.OnItemClickListener {

    private final FriendInviteShareFragment fragment;

    ShareTargetClickListener(FriendInviteShareFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FriendInviteShareFragment.ShareTarget shareTarget = (FriendInviteShareFragment.ShareTarget) fragment.gridView.getItemAtPosition(position);
        // The tile's label is sent as the URL argument. The more-ways tile instead sends the
        // fragment's referralLink, which is set to the application name.
        String targetReferralUrl = shareTarget.label;
        if (FriendInviteShareFragment.moreWaysPackage.equalsIgnoreCase(shareTarget.packageName)) {
            targetReferralUrl = fragment.referralLink;
        }
        fragment.shareReferral(shareTarget.packageName, targetReferralUrl);
    }
}
