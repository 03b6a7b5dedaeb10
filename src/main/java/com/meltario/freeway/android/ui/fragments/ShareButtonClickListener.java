/*
 * Handles the fragment's two buttons. Back defers to the host activity's back handling. The link
 * icon copies the link text to the clipboard and logs a share event with the app label as the
 * channel.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.ui.FriendInvitationActivity;

class ShareButtonClickListener implements View.OnClickListener {

    private final FriendInviteShareFragment fragment;

    ShareButtonClickListener(FriendInviteShareFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int clickedId = v.getId();
        if (clickedId == R.id.back_btn) {
            // Requires the fragment to be hosted by FriendInvitationActivity; with any other host
            // this cast throws.
            FriendInvitationActivity friendInvitationActivity = (FriendInvitationActivity) fragment.getActivity();
            friendInvitationActivity.onBackPressed();

        } else if (clickedId == R.id.link_icon_container) {

            ClipboardManager clipboard = (ClipboardManager) fragment.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies whatever the link text shows at the moment of the tap.
            ClipData clip = ClipData.newPlainText("Link URL", fragment.linkText.getText());
            clipboard.setPrimaryClip(clip);
            fragment.trackReferralLink(Utils.getAppLabel(fragment.getActivity()));
        }
    }
}
