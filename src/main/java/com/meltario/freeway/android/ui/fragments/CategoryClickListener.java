/*
 * Handles clicks on CategoryListFragment's header views. The counter opens TopUpActivity, a
 * section container moves the offer pager to that section's page, and the two pager containers
 * only hide the keyboard.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.TopUpActivity;
import com.meltario.freeway.android.R;

class CategoryClickListener implements View.OnClickListener {
    final CategoryListFragment fragment;

    CategoryClickListener(CategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.counter_container) {
            fragment.startActivity(new Intent(fragment.getActivity(), TopUpActivity.class));
        } else if (v.getId() != R.id.upper_view_pager_container
                && v.getId() != R.id.bottom_view_pager_container) {
            // CURRENT is the default when the view matches none of the section containers.
            fragment.currentSection = Utils.ListType.CURRENT;
            if (v.equals(fragment.currentOffersContainer)) {
                fragment.currentSection = Utils.ListType.CURRENT;
            } else if (v.equals(fragment.activeOffersContainer)) {
                fragment.currentSection = Utils.ListType.ACTIVE;
            } else if (v.equals(fragment.favOffersContainer)) {
                fragment.currentSection = Utils.ListType.MYFAV;
            } else if (v.equals(fragment.upcommingOffersContainer)) {
                fragment.currentSection = Utils.ListType.UPCOMMING;
            } else if (v.equals(fragment.historyOffersContainer)) {
                fragment.currentSection = Utils.ListType.HISTORY;
            }
            // Pages follow visibleSections order, and a hidden section (indexOf -1) falls back to
            // page 0. For example, with [CURRENT, MYFAV, HISTORY] the history container selects
            // page 2 and the active container selects page 0.
            fragment.offerViewPager.setCurrentItem(fragment.visibleSections.indexOf(fragment.currentSection) == -1 ? 0 : fragment.visibleSections.indexOf(fragment.currentSection));
            return;
        } else {
            // The cast assumes the host is a BaseActivity; the null check covers a fragment with
            // no activity.
            BaseActivity activity = (BaseActivity) fragment.getActivity();
            if (activity != null) {
                activity.hideKeyboard();
            }
        }
    }
}
