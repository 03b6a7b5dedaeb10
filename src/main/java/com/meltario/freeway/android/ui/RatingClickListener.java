package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The four choices of the rating prompt. Each one is tracked as a RATING_PROMPT event whose
 * proceedYesOrNo value names the choice, and closes the prompt; "rate" also opens this app's
 * store page.
 */
class RatingClickListener implements View.OnClickListener {

    final ApplicationRaterActivity activity;

    RatingClickListener(ApplicationRaterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        String choice;
        if (id == R.id.rateApp) {
            choice = "yes";
            Utils.openPlayStore(activity, activity.getPackageName());
        } else if (id == R.id.doNotRateApp) {
            choice = "no";
        } else if (id == R.id.doNotAskMeAgian) {
            choice = "never";
        } else if (id == R.id.remindMeLater) {
            choice = "later";
        } else {
            return;
        }
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(EventTracker.EventKey.proceedYesOrNo.toString(), choice);
        activity.ratingService.track(EventTracker.EventType.RATING_PROMPT, attributes);
        activity.finish();
    }
}
