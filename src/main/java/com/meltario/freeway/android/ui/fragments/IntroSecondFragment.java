package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.R;

/**
 * Second intro page. Like the others, it only inflates its layout and assigns fonts.
 */
public class IntroSecondFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_intro_second, container, false);
        applyTypefaces(v);
        return v;
    }

    /**
     * Both ids must be TextViews in fragment_intro_second.
     */
    private void applyTypefaces(View v) {
        TextView title = (TextView) v.findViewById(R.id.intro_second_title);
        title.setTypeface(FontProvider.titleTypeface);

        TextView description = (TextView) v.findViewById(R.id.intro_second_desc);
        description.setTypeface(FontProvider.regularTypeface);
    }
}
