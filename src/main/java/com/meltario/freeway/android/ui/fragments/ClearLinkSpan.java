/*
 * Clickable span placed on the clear word of the no-results search message; a tap clears the
 * search and hides the keyboard in the host activity.
 */
package com.meltario.freeway.android.ui.fragments;

import android.text.style.ClickableSpan;
import android.view.View;

import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.vpn.ui.BaseVpnActivity;

class ClearLinkSpan extends ClickableSpan {
    final BaseOfferFragment fragment;

    ClearLinkSpan(BaseOfferFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        // Skips the work when onAttach saw no Activity. Otherwise the host must cast to both
        // BaseVpnActivity and BaseActivity.
        if (fragment.hostActivity != null) {
            ((BaseVpnActivity) fragment.hostActivity).clearSearch();
            ((BaseActivity) fragment.hostActivity).hideKeyboard();
        }
    }
}
