/*
 * Turns a ViewPager page selection into a section change on CategoryListFragment: it maps the page
 * index to a section, shows that section, then refreshes the content.
 */
package com.meltario.freeway.android.ui.fragments;

import android.support.v4.view.ViewPager;

import com.meltario.freeway.android.Utils;

class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    final CategoryListFragment fragment;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    TabPageChangeListener(CategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        // The position must be within visibleSections, which maps pages to sections; for example,
        // position 1 with [CURRENT, MYFAV] selects MYFAV.
        this.fragment.currentSection = (Utils.ListType) this.fragment.visibleSections.get(position);
        this.fragment.showSection(this.fragment.currentSection);
        this.fragment.refreshContent(true);
    }
}
