/*
 * Moves the intro pager forward one page per click. On the last page it closes the intro instead.
 * If the launching intent carries isFromHelp, it returns RESULT_OK to the caller. Otherwise it
 * fires the authenticate action before finishing.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class IntroNextClickListener implements View.OnClickListener
{
  final IntroActivity activity;

  IntroNextClickListener(IntroActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    int current = activity.viewPager.getCurrentItem();
    // on the last page, leave the intro
    if(current == activity.pageCount - 1)
    {
      // The extra defaults to false, so an intent that does not carry it takes the authenticate
      // path.
      if(activity.getIntent().getBooleanExtra("isFromHelp", false))
      {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
      }
      else
      {
        Intent newIntent = new Intent();
        newIntent.setAction("com.meltario.sponsered.open.authenticate");
        activity.startActivity(newIntent);
        activity.finish();
      }
    }
    else
      activity.viewPager.setCurrentItem(current + 1);
  }
}
