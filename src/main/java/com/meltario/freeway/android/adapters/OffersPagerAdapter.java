/*
 * Supplies one OffersPageFragment per list type to a pager. setOfferTypes replaces the types, sets
 * the page count to their number and asks the pager to rebuild. Because getItemPosition reports
 * every page as gone, all pages are then recreated. The fragments made by getItem are remembered
 * so updateFragmentPositions can pass an index move to each of them.
 */
package com.meltario.freeway.android.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.ui.fragments.OffersPageFragment;

import java.util.ArrayList;
import java.util.List;

public class OffersPagerAdapter extends FragmentStatePagerAdapter {

	private List<Fragment> fragments;
	private List<Utils.ListType> offerTypes;
	private final String tag = "OffersViewPagerAdapter";
	/**
	 * The count starts at 5 while offerTypes starts empty, so setOfferTypes has to run before the
	 * pager requests any page.
	 */
	private int pageCount = 5;
	
	public OffersPagerAdapter(FragmentManager fm) {
		super(fm);
		fragments = new ArrayList<Fragment>();
		offerTypes = new ArrayList<Utils.ListType>();
	}

	@Override
	public Fragment getItem(int position) {
		OffersPageFragment recyclerFragment = new OffersPageFragment(position, offerTypes.get(position));
		if(!fragments.contains(recyclerFragment)){
			fragments.add(recyclerFragment);
		}
		return recyclerFragment;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
    public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
		// so a new list of types takes effect.
		return POSITION_NONE;
	}

	public void setOfferTypes(List<Utils.ListType> offerTypes_) {
		offerTypes.clear();
		// Old pages are dropped here; getItem adds the rebuilt ones back.
		fragments.clear();
		offerTypes.addAll(offerTypes_);
		pageCount = offerTypes.size();
		notifyDataSetChanged();
	}
	
	@Override
	public Parcelable saveState() {
		// Returning null saves no page state with the pager, so pages are always rebuilt from
		// offerTypes.
		return null;
	}

	public void updateFragmentPositions(int oldIndex, int newIndex) {
		for(int i=0;i<fragments.size();i++){
			// The cast holds because getItem only adds OffersPageFragment instances.
			OffersPageFragment fragment =(OffersPageFragment)fragments.get(i);
			if(fragment!=null){
				fragment.updatePositions(oldIndex,newIndex);

			}
		}
	}

}
