/*
 * Opens the offer detail screen for one campaign when a featured page or its info icon is tapped.
 * The listener uses the adapter only to reach its activity. It passes along the campaign id, the
 * FEATURED list type as the origin, and the reward flag.
 */
package com.meltario.freeway.android.adapters;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.freeway.android.ui.OffersAndRewardDetailActivity;

class FeaturedOfferClickListener implements View.OnClickListener {
	
	/**
	 * Captured at construction, so a tap opens the campaign this page was built for even after the
	 * adapter reloads its list.
	 */
	final CatalogWebDataModel.Campaign campaign;

	final FeaturedOfferPagerAdapter adapter;

	FeaturedOfferClickListener(FeaturedOfferPagerAdapter adapter,
			CatalogWebDataModel.Campaign campaign) {
		
		this.adapter=adapter;
		this.campaign = campaign;
	}

	@Override
	public void onClick(View view) {
		Intent offerDetailActivityIntent = new Intent(adapter.activity,
				OffersAndRewardDetailActivity.class);
		offerDetailActivityIntent.putExtra("campaignId", campaign
				.getCampaignId());
		offerDetailActivityIntent.putExtra("from",
				Utils.ListType.FEATURED.toString());

		offerDetailActivityIntent.putExtra("isReward", campaign.isRewardCampaign());

		adapter.activity.startActivity(offerDetailActivityIntent);
	}

};
