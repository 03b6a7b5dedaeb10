/*
 * Applies a claim result on the UI thread, dropping results whose phase is not CURRENT. Error and
 * fail outcomes also store the result on the campaign, when there is one, and announce the catalog
 * as available. Only after that is the claim state updated.
 */
package com.meltario.freeway.android.ui;

import com.common.base.event.bus.Event;
import com.meltario.freeway.android.OfferListMode.ClaimOutcome;
import com.meltario.freeway.android.OfferListMode.ClaimPhase;
import com.meltario.freeway.android.OfferListMode.ClaimResult;

class OffersDetailResultRunnable implements Runnable
{
  /**
   * Kept as a raw Event and cast to ClaimResult in run.
   */
  final Event result;
  final OffersDetailLoadCallback owner;

  OffersDetailResultRunnable(OffersDetailLoadCallback owner, Event result)
  {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public void run()
  {
    ClaimResult claimResult = (ClaimResult) result.getValue();
    if((claimResult.getPhase() == ClaimPhase.CURRENT))
    {
      // need to update the campaign
      if ((claimResult.getOutcome() == ClaimOutcome.CLAIM_ERROR) ||
          claimResult.getOutcome() == ClaimOutcome.CLAIM_FAIL)
      {
        if(owner.activity.campaign != null)
        {
          owner.activity.campaign.setRewardType(claimResult);
        }
        owner.activity.campaignManager.notifyCatalogAvailable();
      }
      // Passes true here, whereas the state listener passes false when restoring a stored result.
      owner.activity.updateClaimState(claimResult, true);
    }
  }
}
