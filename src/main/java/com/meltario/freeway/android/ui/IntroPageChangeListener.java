/*
 * Keeps the intro page indicators and the next button label in step with the selected page, using
 * pageCount and nextButton from the shared IntroActivity. Scroll callbacks are left empty.
 */
package com.meltario.freeway.android.ui;

import android.support.v4.view.ViewPager;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Utils;

class IntroPageChangeListener implements ViewPager.OnPageChangeListener
{
  final IntroActivity activity;

  IntroPageChangeListener(IntroActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onPageScrollStateChanged(int state)
  {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
  }

  @Override
  public void onPageSelected(int position)
  {
    activity.updateIndicators(position);
    // The last index is pageCount - 1, so with 4 pages, selecting position 3 shows the return
    // label. That matches the page on which the click listener leaves the intro.
    if (position == activity.pageCount - 1)
    {
      activity.nextButton.setText(Utils.getStringResource(R.string.return_text));
    }
    else
    {
      activity.nextButton.setText(Utils.getStringResource(R.string.next));
    }
  }
}
