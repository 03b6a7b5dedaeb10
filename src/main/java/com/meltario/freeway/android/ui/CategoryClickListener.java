/*
 * Single click handler for the category screen's toolbar and overlay. It dispatches on the clicked
 * view's id to open the category dropdown, launch friend invitation, toggle the right flyout pane,
 * show or reset the search field, or close an open pane when the fader is tapped. It reads and
 * writes the activity's pane flags, which have to stay in step with what the flyout container
 * moves.
 */
package com.meltario.freeway.android.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.everything.FlyoutContainerLayout;

class CategoryClickListener implements View.OnClickListener {

    final FreewayCategoryActivity activity;

    CategoryClickListener(FreewayCategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_category) {
            // The dropdown is not shown while the left pane is open.
            if (!activity.leftPaneOpen) {
                activity.categoryDropdown.show();
            }
        } else if (id == R.id.invite_friend_icon) {
            Intent friendInviteIntent = new Intent(activity, FriendInvitationActivity.class);
            activity.startActivity(friendInviteIntent);
        } else if (id == R.id.btn_right) {
            // rightPaneOpen and the fader visibility are flipped together before the pane moves,
            // so a second tap on the same button reverses both.
            if (!activity.rightPaneOpen) {
                activity.overlayFader.setVisibility(View.VISIBLE);
                activity.rightPaneOpen = true;
            } else {
                activity.overlayFader.setVisibility(View.GONE);
                activity.rightPaneOpen = false;
            }
            activity.flyoutContainer.movePane(FlyoutContainerLayout.FlyoutMove.MOVE_RIGHT_PANE);
        } else if (id == R.id.btn_search) {
            // While the left pane is closed, a hidden field is shown, focused and given the soft
            // keyboard, and the button switches to a cross; with the field already visible, the
            // same button schedules the reset that undoes this.
            if (!activity.leftPaneOpen) {
                if (activity.searchField.getVisibility() == View.GONE) {
                    activity.searchField.setVisibility(View.VISIBLE);
                    activity.searchField.requestFocus();
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(activity.searchField, InputMethodManager.SHOW_IMPLICIT);
                    activity.searchButton.setImageResource(R.drawable.cross_icon);
                } else if (activity.searchField.getVisibility() == View.VISIBLE) {
                    activity.scheduleSearchReset();
                }
            }
        } else if (id == R.id.fader) {
            if (activity.flyoutContainer != null) {
                FlyoutContainerLayout.FlyoutState flyoutState = activity.flyoutContainer.getFlyoutState();
                // Tapping the fader closes whichever pane the container reports as open, and
                // rightPaneOpen is cleared in both cases.
                if (flyoutState == FlyoutContainerLayout.FlyoutState.LEFT_PANE_OPENED) {
                    activity.overlayFader.setVisibility(View.GONE);
                    activity.rightPaneOpen = false;
                    activity.flyoutContainer.movePane(FlyoutContainerLayout.FlyoutMove.MOVE_LEFT_PANE);
                } else if (flyoutState == FlyoutContainerLayout.FlyoutState.RIGHT_PANE_OPENED) {
                    activity.overlayFader.setVisibility(View.GONE);
                    activity.rightPaneOpen = false;
                    activity.flyoutContainer.movePane(FlyoutContainerLayout.FlyoutMove.MOVE_RIGHT_PANE);
                }
            }
        }
    }
}
