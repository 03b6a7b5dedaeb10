package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.res.AppResources;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.events.EventTracker;

/**
 * Rating prompt screen. The rate, don't-rate, don't-ask-again and remind-later views all share one
 * click listener.
 */
public class ApplicationRaterActivity extends BaseActivity{
    /**
     * Looked up once when the class is loaded, and shared by every instance.
     */
    private static AppSettings appSettings = ServiceLocator.get(AppSettings.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_application_rater);
        ((TextView)findViewById(AppResources.IdRes.header_text)).setTypeface(FontProvider.headerFont);
        ((TextView)findViewById(AppResources.IdRes.rateAppText)).setTypeface(FontProvider.bodyFont);
        ((TextView)findViewById(AppResources.IdRes.thanksRateText)).setTypeface(FontProvider.captionFont);
        ((TextView)findViewById(AppResources.IdRes.noText)).setTypeface(FontProvider.bodyFont);
        ((TextView)findViewById(AppResources.IdRes.howCanhelptext)).setTypeface(FontProvider.captionFont);

        ((LinearLayout)findViewById(AppResources.IdRes.rateApp)).setOnClickListener(clickListener);
        ((LinearLayout)findViewById(AppResources.IdRes.doNotRateApp)).setOnClickListener(clickListener);
        TextView doNotAskMeAgain = ((TextView)findViewById(AppResources.IdRes.doNotAskMeAgian));
        doNotAskMeAgain.setTypeface(FontProvider.bodyFont);
        doNotAskMeAgain.setOnClickListener(clickListener);

        TextView remindmeLater = ((TextView)findViewById(AppResources.IdRes.remindMeLater));
        remindmeLater.setTypeface(FontProvider.bodyFont);
        remindmeLater.setOnClickListener(clickListener);
        // Opened from settings, only the rate and don't-rate choices stay visible. The extra
        // defaults to false, so other callers show all four.
        if(getIntent().getBooleanExtra("rate_option_from_setting", false)){
            doNotAskMeAgain.setVisibility(View.GONE);
            remindmeLater.setVisibility(View.GONE);
        }
        // clickListener is built when the activity is constructed, before this line runs, so
        // ratingService is null until onCreate gets here.
        ratingService = ServiceLocator.get(EventTracker.class);
    }

    private View.OnClickListener clickListener = new RatingClickListener(this);

    EventTracker ratingService;
}
