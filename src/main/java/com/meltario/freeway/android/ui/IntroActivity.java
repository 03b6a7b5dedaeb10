package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.adapters.IntroPagerAdapter;

/**
 * The intro pages: the welcome page, then the pages about offers and rewards the user can get.
 * Next walks the pages; on the last page it leaves the intro (see IntroNextClickListener). The
 * extra "isFromHelp" marks an intro opened again from the settings.
 */
public class IntroActivity extends BaseActivity {

    ViewPager viewPager;

    int pageCount;

    Button nextButton;

    private LinearLayout indicatorContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Rewards-only: rewards on but no eligibility logic, so no sponsored offers. The welcome
        // page plus two pages for one kind of benefit, or plus all four pages when both exist.
        IntroPagerAdapter.PagerMode mode;
        boolean rewardsEnabled = preferences.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true);
        boolean offersAvailable = preferences.getBoolean(AppSettings.ConfigKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true);
        if (rewardsEnabled && offersAvailable) {
            mode = IntroPagerAdapter.PagerMode.ALL;
            pageCount = 5;
        } else if (rewardsEnabled) {
            mode = IntroPagerAdapter.PagerMode.ONLY_REWARDS;
            pageCount = 3;
        } else {
            mode = IntroPagerAdapter.PagerMode.ONLY_OFFERS;
            pageCount = 3;
        }

        viewPager = (ViewPager) findViewById(R.id.intro_view_pager);
        viewPager.setAdapter(new IntroPagerAdapter(this, getSupportFragmentManager(), pageCount, mode));
        viewPager.addOnPageChangeListener(new IntroPageChangeListener(this));

        nextButton = (Button) findViewById(R.id.next);
        nextButton.setTypeface(FontProvider.buttonTypeface);
        nextButton.setText(getString(R.string.next));
        nextButton.setOnClickListener(new IntroNextClickListener(this));

        indicatorContainer = (LinearLayout) findViewById(R.id.intro_indicator_container);
        int dotSize = getResources().getDimensionPixelSize(R.dimen.intro_indicator_size);
        for (int i = 0; i < pageCount; i++) {
            ImageView dot = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            params.setMargins(dotSize / 2, 0, dotSize / 2, 0);
            indicatorContainer.addView(dot, params);
        }
        updateIndicators(0);
    }

    /**
     * Highlights the dot of the page on display.
     */
    void updateIndicators(int position) {
        for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
            ((ImageView) indicatorContainer.getChildAt(i))
                    .setImageResource(i == position ? R.drawable.f_orange : R.drawable.f_gray);
        }
    }
}
