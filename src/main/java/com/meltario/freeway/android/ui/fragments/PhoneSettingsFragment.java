/*
 * Supplies BaseSettingsFragment with a single SettingsClickListener, built once per fragment
 * instance and returned on every createClickListener call.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.ui.settings.BaseSettingsFragment;

public class PhoneSettingsFragment extends BaseSettingsFragment {
    private final View.OnClickListener clickListener2 = new SettingsClickListener(this);

    @Override
    protected View.OnClickListener createClickListener() {
        return this.clickListener2;
    }
}
