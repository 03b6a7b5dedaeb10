/*
 * Closes the offer detail screen on any click, whichever view it is attached to.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

class OffersDetailCloseListener implements View.OnClickListener
{
  final OffersAndRewardDetailActivity activity;

  OffersDetailCloseListener(OffersAndRewardDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    activity.finish();
  }

}
