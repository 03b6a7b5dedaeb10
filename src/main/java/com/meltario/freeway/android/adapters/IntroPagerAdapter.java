/*
 * Builds the fragments of an intro pager whose page count is set by the caller. Page 0 is always
 * the launcher fragment. In ONLY_REWARDS mode pages 1 and 2 show the third and fourth intro
 * fragments; in any other mode they show the first and second. Pages 3 and 4 always show the third
 * and fourth, so a count of 3 in ONLY_REWARDS mode gives launcher, third and fourth.
 */
package com.meltario.freeway.android.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meltario.freeway.android.ui.fragments.IntroFirstFragment;
import com.meltario.freeway.android.ui.fragments.IntroFourthFragment;
import com.meltario.freeway.android.ui.fragments.IntroSecondFragment;
import com.meltario.freeway.android.ui.fragments.IntroThirdFragment;
import com.meltario.freeway.android.ui.fragments.LauncherFragment;

public class IntroPagerAdapter extends FragmentPagerAdapter {

	private int pageCount;
	private PagerMode mode = PagerMode.ALL;
	
	public static enum PagerMode {ONLY_OFFERS, ONLY_REWARDS, ALL};
	
	public IntroPagerAdapter(Context a_, FragmentManager fm, int pageCount_, PagerMode mode_) {
		super(fm);
		mode = mode_;
		pageCount = pageCount_;
	}

	@Override
	public Fragment getItem(int position) {

		// A position outside 0 to 4 falls through to default and returns this blank fragment.
		Fragment fragment = new Fragment();
		switch (position) {
			case 0:
				fragment = new LauncherFragment();
				break;
			case 1:
				if (mode == PagerMode.ONLY_REWARDS) {
					fragment = new IntroThirdFragment();
				} else {
					fragment = new IntroFirstFragment();
				}
				break;
			case 2:
				if (mode == PagerMode.ONLY_REWARDS) {
					fragment = new IntroFourthFragment();
				} else {
					fragment = new IntroSecondFragment();
				}
				break;
			case 3:
				fragment = new IntroThirdFragment();
				break;
			case 4:
				fragment = new IntroFourthFragment();
				break;
			default:
				break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

}
