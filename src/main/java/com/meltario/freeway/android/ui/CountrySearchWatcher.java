/*
 * Text watcher on the country search field that rebuilds the adapter's list on every change and
 * refreshes the view; the before and after callbacks do nothing.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;

class CountrySearchWatcher implements TextWatcher {

    final CountryListActivty activity;

    CountrySearchWatcher(CountryListActivty activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        List<CountryListActivty.CountryEntry> temp = new ArrayList<CountryListActivty.CountryEntry>();
        // Empty text hands the full country list itself to the adapter; otherwise entries whose
        // name starts with the text, ignoring case, are kept, so typing ca keeps names beginning
        // with Ca but not ones that only contain it.
        if (TextUtils.isEmpty(cs.toString())) {
            temp = activity.countries;
        } else {
            for (CountryListActivty.CountryEntry countryname : activity.countries) {
                if (countryname.getName().toLowerCase().startsWith(cs.toString().toLowerCase())) {
                    temp.add(countryname);
                }
            }
        }
        activity.adapter.setCountries(temp);
        activity.adapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
