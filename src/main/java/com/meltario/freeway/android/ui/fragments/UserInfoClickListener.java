package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.R;

/**
 * The host must be a FriendInvitationActivity: back pops the stack, save sends the profile; other
 * ids are ignored.
 */
class UserInfoClickListener implements View.OnClickListener {
    final UserInfoFragment fragment;

    UserInfoClickListener(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            this.fragment.getActivity().onBackPressed();
        } else if (id == R.id.user_info_save_btn) {
            this.fragment.saveProfile();
        }
    }
}
