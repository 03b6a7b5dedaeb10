/*
 * Shows country entries in a list, each row holding a name and a code. A row is inflated once and
 * its two text views are cached in a holder kept as the view tag, so recycled rows are refilled
 * without new lookups. setCountries swaps the list without telling the list view, so a caller has
 * to call notifyDataSetChanged afterwards.
 */
package com.meltario.freeway.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.CountryListActivty;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeAdapter extends BaseAdapter {

	private Context context;
	private class CountryViewHolder {
		TextView nameView;
		TextView codeView;
	}
	/**
	 * The empty default is replaced by the constructor argument; getCount and getView always read
	 * whichever list is current.
	 */
	List<CountryListActivty.CountryEntry> countries = new ArrayList<CountryListActivty.CountryEntry>();
	
	
	public CountryCodeAdapter(Context a_,List<CountryListActivty.CountryEntry> countries_) {
		context = a_;
		countries = countries_;
	}
	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CountryViewHolder holder = null;
		// New rows get their views looked up and cached; recycled rows reuse the holder from their
		// tag.
		if(convertView ==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.country_code_single_item_appearence, parent, false);
			holder = new CountryViewHolder();
			holder.nameView =(TextView)convertView.findViewById(R.id.contry_name);
			holder.codeView =(TextView)convertView.findViewById(R.id.country_code);
			convertView.setTag(holder);
		}else {
			holder = (CountryViewHolder) convertView.getTag();
		}
		holder.nameView.setText(countries.get(position).getName());
		holder.codeView.setText(countries.get(position).getCode());
		return convertView;
	}
	/**
	 * Replaces the reference only; rows on screen still show the old entries until the list
	 * rebinds them.
	 */
	public void setCountries(List<CountryListActivty.CountryEntry> countries) {
		this.countries = countries;
	}

}
