/*
 * Opens the detail screen for the offer at the clicked row's index, unless the campaign given at
 * construction has already been prompted. That campaign is used only for the prompted check; the
 * extras come from the adapter's list entry at the tagged index.
 */
package com.meltario.freeway.android.adapters;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;

class OfferDetailClickListener implements View.OnClickListener {
    final CategoryOffersListAdapter adapter;
    final CatalogWebDataModel.Campaign campaign;

    OfferDetailClickListener(CategoryOffersListAdapter a_, CatalogWebDataModel.Campaign c1) {
        adapter = a_;
        campaign = c1;
    }

    @Override
    public void onClick(View v) {
        // Parses the index from the whole_item tag, as the action listener does.
        int position = Integer.parseInt((v.getTag(R.id.whole_item).toString()));
        // Both the range check and the prompted flag must pass; otherwise the click does nothing.
        if (position < adapter.offers.size() && !campaign.isPrompted()) {
            CatalogWebDataModel.Campaign offer;
            offer = adapter.offers.get(position);
            Intent details = new Intent(adapter.activity, OffersAndRewardDetailActivity.class);
            details.putExtra("from", adapter.listType.toString());
            details.putExtra("campaignId", offer.getCampaignId());
            details.putExtra("isReward", offer.isRewardCampaign());
            adapter.activity.startActivity(details);
        }
    }
}
