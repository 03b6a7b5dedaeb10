/*
 * Default CatalogFactory: parses the catalog JSON with the inherited parseCatalog and passes
 * recordEvent on to the inherited logExpiredUsage.
 */
package com.meltario.freeway.android;

import android.content.Context;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.CatalogProvider.CatalogFactory;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;

import org.json.JSONException;
import org.json.JSONObject;

/** given a JSON blob, returns a CatalogWebDataModel for that data */
public class DefaultCatalogFactory extends CatalogWebDataModel implements CatalogFactory { 
	
	@Override
	public CatalogWebDataModel createCatalog(final JSONObject jsonData, final Context context) {
		// Returns null when parsing throws JSONException, after logging it; CatalogParseRunnable
		// hands that null on to onCatalogFetched.
		CatalogWebDataModel model = null;
		try {
			model = parseCatalog(jsonData, context);
		} catch (final JSONException e) {
			Logger.logException(e);
			e.printStackTrace();
		}
		return model;
	}
	
	@Override
	public void initialize() {
	}

	@Override
	public void recordEvent(final int eventType, final int placement, final long time, final String fixProvider) {
		logExpiredUsage(eventType, placement, time, fixProvider);		
	}

}
