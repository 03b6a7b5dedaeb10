/*
 * Opens the detail screen for the offer whose index is stored in the clicked view's default tag,
 * passing the adapter's list type as the origin.
 */
package com.meltario.freeway.android.adapters;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;

class OfferItemClickListener implements View.OnClickListener {
    final CategoryOffersListAdapter adapter;

    OfferItemClickListener(CategoryOffersListAdapter a_) {
        adapter = a_;
    }

    @Override
    public void onClick(View v) {
        // Reads the plain tag, unlike the listeners that read the whole_item tag, so the row must
        // store its index with setTag(Object).
        int position = Integer.parseInt(v.getTag().toString());
        // An index at or past the list size is ignored.
        if (position < adapter.offers.size()) {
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
