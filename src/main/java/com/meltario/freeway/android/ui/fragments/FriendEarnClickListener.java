/*
 * Handles the earn screen's buttons: back delegates to the host's onBackPressed, and share opens
 * the keep-sharing share page through showStage.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.ui.FriendInvitationActivity;
import com.meltario.freeway.android.util.ReferralModels;
import com.meltario.freeway.android.R;

class FriendEarnClickListener implements View.OnClickListener {
    final FriendInviteEarnFragment fragment;

    FriendEarnClickListener(FriendInviteEarnFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both branches cast the host to FriendInvitationActivity; ids other than these two are
        // ignored.
        if (id == R.id.back_btn) {
            ((FriendInvitationActivity) this.fragment.getActivity()).onBackPressed();
        } else if (id == R.id.share_link_button) {
            ((FriendInvitationActivity) this.fragment.getActivity()).showStage(ReferralModels.ScreenPage.KEEP_SHARING_SHARE_PAGE, true);
        }
    }
}
