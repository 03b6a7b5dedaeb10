/*
 * Keeps CategoryListFragment's page indicator and stored position in step with the ViewPager's
 * selected page; the scroll callbacks do nothing.
 */
package com.meltario.freeway.android.ui.fragments;

import android.support.v4.view.ViewPager;

class PagerSelectionListener implements ViewPager.OnPageChangeListener {
    final CategoryListFragment fragment;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    PagerSelectionListener(CategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        this.fragment.highlightIndicator(position);
        // currentPosition records the last selected page index.
        this.fragment.currentPosition = position;
    }
}
