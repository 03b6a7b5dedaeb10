/*
 * Keeps CategoryListFragment's stored app bar state current and enables its refresh only while the
 * bar is fully expanded.
 */
package com.meltario.freeway.android.ui.fragments;

import android.support.design.widget.AppBarLayout;

class AppBarStateListener extends CategoryListFragment.AppBarOffsetListener {
    final CategoryListFragment fragment;

    AppBarStateListener(CategoryListFragment fragment) {
        // The qualified super call supplies the fragment as the enclosing instance that the inner
        // superclass needs.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onStateChanged(AppBarLayout appBarLayout, CategoryListFragment.AppBarState state) {
        this.fragment.appBarState = state;
        this.fragment.setRefreshEnabled(state == CategoryListFragment.AppBarState.EXPANDED);
    }
}
