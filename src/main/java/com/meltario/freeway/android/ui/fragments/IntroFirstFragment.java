/*
 * Inflates the first intro page and sets a FontProvider typeface on each of its ten labels. The
 * heading gets titleTypeface, app names and offer titles get boldTypeface, categories get
 * mediumTypeface, and descriptive text gets regularTypeface.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.R;

public class IntroFirstFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_intro_first, container, false);
        applyTypefaces(v);
        return v;
    }

    /**
     * Each id must exist in fragment_intro_first as a TextView. A missing id returns null, and
     * setTypeface then throws a NullPointerException. The static FontProvider fields are read when
     * the view is built, so they need values by then.
     */
    private void applyTypefaces(View v) {

        TextView title = (TextView) v.findViewById(R.id.tv_title);
        title.setTypeface(FontProvider.titleTypeface);

        TextView appname = (TextView) v.findViewById(R.id.tv_appname);
        appname.setTypeface(FontProvider.boldTypeface);

        TextView category = (TextView) v.findViewById(R.id.tv_category);
        category.setTypeface(FontProvider.mediumTypeface);

        TextView offertitle = (TextView) v.findViewById(R.id.tv_offer_title);
        offertitle.setTypeface(FontProvider.boldTypeface);

        TextView detailTitle = (TextView) v.findViewById(R.id.tv_detail_appname);
        detailTitle.setTypeface(FontProvider.boldTypeface);

        TextView detailCategory = (TextView) v.findViewById(R.id.tv_detail_category);
        detailCategory.setTypeface(FontProvider.mediumTypeface);

        TextView offer = (TextView) v.findViewById(R.id.tv_detail_offer);
        offer.setTypeface(FontProvider.boldTypeface);

        TextView desc = (TextView) v.findViewById(R.id.tv_offer_desc);
        desc.setTypeface(FontProvider.regularTypeface);

        TextView expire = (TextView) v.findViewById(R.id.tv_offer_expire);
        expire.setTypeface(FontProvider.regularTypeface);

        TextView claimDesc = (TextView) v.findViewById(R.id.tv_claim_desc);
        claimDesc.setTypeface(FontProvider.regularTypeface);

    }
}
