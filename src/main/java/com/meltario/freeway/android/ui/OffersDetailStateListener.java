/*
 * Re-reads the displayed campaign from campaignManager on availability or UI update events. Reward
 * campaigns rebind only when the conversion model changed, then refresh the action button. Other
 * campaigns restore the claim state from their stored reward type. Other update types, or a lookup
 * that finds nothing, leave the screen as it is.
 */
package com.meltario.freeway.android.ui;

import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.meltario.freeway.android.CatalogManager.UpdateType;
import com.meltario.freeway.android.OfferListMode.ClaimResult;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;

class OffersDetailStateListener extends EventCallback<UpdateType>
{
  final OffersAndRewardDetailActivity activity;

  OffersDetailStateListener(OffersAndRewardDetailActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onEvent(Event<UpdateType> event, Object... params)
  {
    switch (event.getValue())
    {
      case AVAILABLE:
      case UI_UPDATE:
        Campaign agg = activity.campaignManager.findCampaign(activity.campaignId, activity.isReward, false);
        if(agg != null)
        {
          if(agg.isRewardCampaign())
          {
            // With no previous campaign the flag is false, so the first lookup does not trigger a
            // rebind.
            boolean conversionModelChanged = (activity.campaign != null ?
                    agg.getConversionModel() != activity.campaign.getConversionModel() : false);

            // Assigned before bindCampaign, so any rebind and the button update see the new
            // campaign.
            activity.campaign = agg;
            // Refresh UI if conversion model has changed
            if (conversionModelChanged)
              activity.bindCampaign();

            activity.updateActionButton();
          }
          else
          {
            activity.campaign = agg;
            ClaimResult rewardType = activity.campaign.getRewardType();
            activity.updateClaimState(rewardType, false);
          }
        }
        break;
      default:
        break;
    }
  }
}
