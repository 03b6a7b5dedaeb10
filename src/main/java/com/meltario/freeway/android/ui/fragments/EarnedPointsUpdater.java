/*
 * Runnable that redraws FriendInviteEarnFragment's earned-credit display from a count string, with
 * one view per character followed by a unit label.
 */
package com.meltario.freeway.android.ui.fragments;

import android.text.TextUtils;
import android.view.View;

class EarnedPointsUpdater implements Runnable {
    final FriendInviteEarnFragment fragment;
    final String points;

    EarnedPointsUpdater(FriendInviteEarnFragment fragment, String str) {
        this.fragment = fragment;
        this.points = str;
    }

    @Override
    public void run() {
        int i = 0;
        // isEmpty is checked first, so parseInt never sees a null or empty string. A zero or
        // negative count, or no activity, hides both views; a non-numeric string makes parseInt
        // throw NumberFormatException.
        if (TextUtils.isEmpty(this.points) || Integer.parseInt(this.points) <= 0 || this.fragment.activity == null) {
            this.fragment.programText.setVisibility(View.GONE);
            this.fragment.earnedPointContainer.setVisibility(View.GONE);
            return;
        }
        String subpoint;
        this.fragment.programText.setVisibility(View.VISIBLE);
        this.fragment.earnedPointContainer.setVisibility(View.VISIBLE);
        // Old views are removed first so that repeated runs do not stack. For example, 120 adds
        // views for 1, 2 and 0, then the unit label.
        this.fragment.earnedPointContainer.removeAllViews();
        while (i < this.points.length()) {
            subpoint = this.points.substring(i, i + 1);
            FriendInviteEarnFragment.appendEarnedPoint(this.fragment, subpoint);
            i++;
        }
        this.fragment.addUnitLabel();
    }
}
