/*
 * Runs on the provider's executor. It turns a successful response body into a catalog model
 * through the CatalogFactory registered with ServiceLocator, passes the model's pending ids to the
 * stats reporter, then stores the model through onCatalogFetched.
 */
package com.meltario.freeway.android;

import com.core.framework.network.model.ApiResponse;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.CatalogProvider.CatalogFactory;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;

import org.json.JSONObject;

class CatalogParseRunnable implements Runnable {
	 final CatalogCallback parent;

	final ApiResponse response;
	CatalogParseRunnable(final CatalogCallback parent, final ApiResponse arg1) {
		this.parent = parent;
		this.response = arg1;
	}
	
	@Override
	public void run() {
		final CatalogWebDataModel campaignData = ServiceLocator.get(CatalogFactory.class).createCatalog((JSONObject)response.data, parent.owner.context);
		parent.owner.updateStore(campaignData);
		// If createCatalog returns null, fetchFailed is still false, so onCatalogFetched keeps the
		// current catalog but still refreshes campaigns.
		parent.owner.onCatalogFetched(campaignData, false);
		com.meltario.freeway.android.Utils.logApiDuration(System.currentTimeMillis(), parent.startTime, "getContentCatalog");
	}
}
