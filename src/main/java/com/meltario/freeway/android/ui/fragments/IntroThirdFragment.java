/*
 * Inflates the third intro page and styles its seven labels with FontProvider typefaces. The
 * header gets title, the app name gets bold, the earn amount, category and app description get
 * medium, and the remaining two texts get regular.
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

public class IntroThirdFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_intro_third, container, false);
        applyTypefaces(v);
        return v;
    }

    /**
     * Follows the same pattern as the first intro page. Ids come from fragment_intro_third, and
     * each must resolve to a TextView or setTypeface throws.
     */
    private void applyTypefaces(View v) {

        TextView title = (TextView) v.findViewById(R.id.earn_free_top_up_header_tv);
        title.setTypeface(FontProvider.titleTypeface);

        TextView useApp = (TextView) v.findViewById(R.id.install_useapp_earntopup);
        useApp.setTypeface(FontProvider.regularTypeface);

        TextView offer = (TextView) v.findViewById(R.id.offer_txt);
        offer.setTypeface(FontProvider.regularTypeface);

        TextView earnamount = (TextView) v.findViewById(R.id.earnamount);
        earnamount.setTypeface(FontProvider.mediumTypeface);

        TextView appName = (TextView) v.findViewById(R.id.app_name);
        appName.setTypeface(FontProvider.boldTypeface);

        TextView category = (TextView) v.findViewById(R.id.catgory_name);
        category.setTypeface(FontProvider.mediumTypeface);

        TextView appDesc = (TextView) v.findViewById(R.id.app_desc);
        appDesc.setTypeface(FontProvider.mediumTypeface);

    }
}
