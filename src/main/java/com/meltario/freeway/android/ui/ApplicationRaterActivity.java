/*
 * Shows the app-rating screen. onCreate inflates the layout, sets header, body and caption fonts
 * on its texts, and attaches one shared click listener to the rate, decline, do-not-ask-again and
 * remind-later views. When started with the boolean extra rate_option_from_setting set to true,
 * the last two choices are hidden, leaving only rate and decline. The EventTracker is looked up
 * last and kept in a package-visible field.
 */
package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.events.EventTracker;

public class ApplicationRaterActivity extends BaseActivity{
    /**
     * Looked up once, when the class is loaded, and shared by every instance instead of being
     * fetched on each creation.
     */
    private static AppSettings appSettings = ServiceLocator.get(AppSettings.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_rater);
        ((TextView)findViewById(R.id.header_text)).setTypeface(FontProvider.headerFont);
        ((TextView)findViewById(R.id.rateAppText)).setTypeface(FontProvider.bodyFont);
        ((TextView)findViewById(R.id.thanksRateText)).setTypeface(FontProvider.captionFont);
        ((TextView)findViewById(R.id.noText)).setTypeface(FontProvider.bodyFont);
        ((TextView)findViewById(R.id.howCanhelptext)).setTypeface(FontProvider.captionFont);

        ((LinearLayout)findViewById(R.id.rateApp)).setOnClickListener(clickListener);
        ((LinearLayout)findViewById(R.id.doNotRateApp)).setOnClickListener(clickListener);
        TextView doNotAskMeAgain = ((TextView)findViewById(R.id.doNotAskMeAgian));
        doNotAskMeAgain.setTypeface(FontProvider.bodyFont);
        doNotAskMeAgain.setOnClickListener(clickListener);

        TextView remindmeLater = ((TextView)findViewById(R.id.remindMeLater));
        remindmeLater.setTypeface(FontProvider.bodyFont);
        remindmeLater.setOnClickListener(clickListener);
        if(getIntent().getBooleanExtra("rate_option_from_setting", false)){
            doNotAskMeAgain.setVisibility(View.GONE);
            remindmeLater.setVisibility(View.GONE);
        }
        ratingService = ServiceLocator.get(EventTracker.class);
    }

    /**
     * Built while the activity is constructed, before onCreate runs, so it already exists when the
     * views are wired; one instance, given this activity, serves all four clickable views.
     */
    private View.OnClickListener clickListener = new RatingClickListener(this);

    EventTracker ratingService;
}
