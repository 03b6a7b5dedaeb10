/*
 * Forwards each claim result event to the activity's UI thread by posting an
 * OffersDetailResultRunnable. That runnable reaches the activity through this callback's field.
 * The extra event parameters are not used.
 */
package com.meltario.freeway.android.ui;

import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.meltario.freeway.android.OfferListMode.ClaimResult;

class OffersDetailLoadCallback extends EventCallback<ClaimResult>
{
  final OffersAndRewardDetailActivity activity;

  OffersDetailLoadCallback(OffersAndRewardDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onEvent(Event<ClaimResult> result, Object... opaque)
  {
    activity.runOnUiThread(new OffersDetailResultRunnable(this, result));
  }
}
