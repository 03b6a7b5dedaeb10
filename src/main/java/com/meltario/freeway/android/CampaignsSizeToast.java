/*
 * Shows a short toast with the current campaign count; it runs on the handler thread where
 * onCatalogFetched posts it.
 */
package com.meltario.freeway.android;

import android.widget.Toast;

class CampaignsSizeToast implements Runnable {

	final CatalogProvider owner;
	CampaignsSizeToast(final CatalogProvider owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		Toast toast = Toast.makeText(owner.context, "CampaignsList size = " + owner.campaigns.size(), Toast.LENGTH_SHORT);
		toast.show();
	}
}
