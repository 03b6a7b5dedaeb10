/*
 * Opens the offer and reward detail screen for one fixed campaign when a history row is clicked,
 * marking the history list as the origin.
 */
package com.meltario.freeway.android.adapters;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;

/**
 * Click listener class for the History List Item
 */
class HistoryItemClickListener implements View.OnClickListener {
    final CategoryOffersListAdapter adapter;
    final CatalogWebDataModel.Campaign campaign;

    HistoryItemClickListener(CategoryOffersListAdapter a_, CatalogWebDataModel.Campaign c1) {
        adapter = a_;
        campaign = c1;
    }

    @Override
    public void onClick(View v1) {
        // The adapter's activity serves as both the intent's context and the launcher, so the
        // detail screen opens on top of the list's screen.
        Intent details = new Intent(adapter.activity, OffersAndRewardDetailActivity.class);
        // The three extras use the same keys as the other offer listeners in this package; only
        // the "from" value differs, fixed here to the history list type.
        details.putExtra("from", Utils.ListType.HISTORY.toString());
        details.putExtra("campaignId", campaign.getCampaignId());
        details.putExtra("isReward", campaign.isRewardCampaign());
        adapter.activity.startActivity(details);
    }
}
