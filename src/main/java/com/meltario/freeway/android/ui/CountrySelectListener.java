/*
 * Item click listener for the country list that returns the tapped entry's name and code to the
 * calling activity as the extras country_name and country_code with RESULT_OK, then finishes the
 * list screen.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class CountrySelectListener implements AdapterView.OnItemClickListener {

    final CountryListActivty activity;

    CountrySelectListener(CountryListActivty activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CountryListActivty.CountryEntry selectedItem =
                (CountryListActivty.CountryEntry)activity.countryListView.getItemAtPosition(position);
        String selectedCountryName = selectedItem.getName();
        String selectedCountryCode = selectedItem.getCode();
        Intent data = new Intent();
        data.putExtra("country_name", selectedCountryName);
        data.putExtra("country_code", selectedCountryCode);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
