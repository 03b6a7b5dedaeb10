/*
 * On every drawer state change of LauncherFragment's drawer, hides the soft keyboard. The slide,
 * open and close callbacks do nothing.
 */
package com.meltario.freeway.android.ui.fragments;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.meltario.freeway.android.ui.BaseActivity;

class DrawerStateListener implements DrawerLayout.DrawerListener {
    final LauncherFragment fragment;

    DrawerStateListener(LauncherFragment f) {
        this.fragment = f;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // getActivity() is null once the fragment is detached. When it is not null, the activity
        // must be a BaseActivity for the cast.
        if (this.fragment.getActivity() != null) {
            ((BaseActivity) this.fragment.getActivity()).hideKeyboard();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }
}
