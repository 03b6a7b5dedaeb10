/*
 * Handles the new-user screen's buttons: back delegates to the host's onBackPressed, and sign-up
 * moves to the USER_INFO stage through showStage.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.ui.FriendInvitationActivity;
import com.meltario.freeway.android.util.ReferralModels;
import com.meltario.freeway.android.R;

class NewUserClickListener implements View.OnClickListener {
    final FriendInviteNewUserFragment fragment;

    NewUserClickListener(FriendInviteNewUserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both branches cast the host to FriendInvitationActivity; ids other than these two are
        // ignored.
        if (id == R.id.back_btn) {
            ((FriendInvitationActivity) this.fragment.getActivity()).onBackPressed();
        } else if (id == R.id.sign_up_btn) {
            ((FriendInvitationActivity) this.fragment.getActivity()).showStage(ReferralModels.ScreenPage.USER_INFO, true);
        }
    }
}
