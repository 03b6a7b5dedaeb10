/*
 * Text watcher on the category search field that re-filters the category fragment with the
 * lowercased text on every change; the before and after callbacks do nothing.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

class CategorySearchWatcher implements TextWatcher {

    final FreewayCategoryActivity activity;

    CategorySearchWatcher(FreewayCategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
         activity.categoryFragment.filter(s.toString().toLowerCase());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
