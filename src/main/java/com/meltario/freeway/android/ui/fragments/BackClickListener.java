package com.meltario.freeway.android.ui.fragments;

import android.view.View;

/**
 * The back image of the policy page closes the hosting screen, whatever the page history.
 */
class BackClickListener implements View.OnClickListener {
    final PolicyWebViewFragment fragment;

    BackClickListener(PolicyWebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.activity.finish();
    }
}
