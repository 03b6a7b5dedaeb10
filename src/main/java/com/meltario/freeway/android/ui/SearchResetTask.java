/*
 * Runnable that undoes search mode: it restores the search icon, hides and empties the field, and
 * clears the category filter.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.R;

class SearchResetTask implements Runnable {

    final FreewayCategoryActivity activity;

    SearchResetTask(FreewayCategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.searchButton.setImageResource(R.drawable.search_icon);
        activity.searchField.setVisibility(View.GONE);
        activity.searchField.setText("");
        activity.categoryFragment.filter("");
    }
}
