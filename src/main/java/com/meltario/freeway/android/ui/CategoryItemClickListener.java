/*
 * Item click listener for the category dropdown that selects the tapped position in the activity
 * and then dismisses the dropdown.
 */
package com.meltario.freeway.android.ui;

import android.view.View;
import android.widget.AdapterView;

class CategoryItemClickListener implements AdapterView.OnItemClickListener {

    final FreewayCategoryActivity activity;

    CategoryItemClickListener(FreewayCategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.selectCategory(position);
        activity.categoryDropdown.dismiss();
    }
}
