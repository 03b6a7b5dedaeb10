package com.meltario.freeway.android.ui.fragments;

import android.view.MotionEvent;
import android.view.View;

/**
 * Set on the expanded grid. Only move gestures are consumed, so taps still reach the item click
 * listener.
 */
class GridScrollTouchListener implements View.OnTouchListener {

    private final FriendInviteShareFragment fragment;

    GridScrollTouchListener(FriendInviteShareFragment fragment) {

        this.fragment = fragment;
    }

    // Consumes move events so the grid itself does not scroll
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
}
