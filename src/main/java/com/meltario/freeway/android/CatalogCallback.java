/*
 * Receives the catalog fetch result. A non-null success body is handed to the provider's
 * single-thread executor for parsing. A null body, a failure or an error ends in onCatalogFetched
 * with fetchFailed set, except a 304, which reports NO_CHANGE instead. startTime travels with the
 * callback so that each outcome logs the request duration.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.CatalogManager.UpdateType;

import org.json.JSONObject;

class CatalogCallback extends BaseNetworkCallback<JSONObject> {
	final CatalogProvider owner;
	final long startTime;

	CatalogCallback(final CatalogProvider owner, final Handler handler, final AlertHelper alertHelper, final Activity currentActivity, final boolean showErrorsForCatalog, final long time) {
		super(handler, alertHelper, currentActivity, showErrorsForCatalog);
		this.owner = owner;
		this.startTime = time;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onSuccess(int statusCode, ApiResponse<JSONObject> response) {
		super.onSuccess(statusCode, response);
		if (null != response) {
			Logger.log("CatalogProvider", "getContentCatalogue: On Success");
			owner.logResponse(response.toString());
			// Parsing runs off the callback thread; the runnable reaches owner and startTime
			// through this callback.
			owner.executor.execute(new CatalogParseRunnable(this, response));
		} else{
			owner.executor.execute(new CatalogFailureRunnable(this));
		}
		// Runs after every success, including one with a null body.
		owner.refresher.checkLocationSettings();
	}

	@Override
	protected boolean onFail(int statusCode, ApiError apiError, ApiResponse<JSONObject> response) {
		Logger.log("CatalogProvider", "getContentCatalogue: On Fail");
		com.meltario.freeway.android.Utils.logApiDuration(System.currentTimeMillis(), startTime, "getContentCatalog");
		// 304 leaves the stored catalog untouched: only NO_CHANGE is reported, and
		// onCatalogFetched and the location flag change are skipped.
		if (statusCode == 304) {
			owner.notifyStatus(UpdateType.NO_CHANGE, null);
		} else {
			// The fetch is marked failed only when the base class returns false for this failure.
			if (!super.onFail(statusCode, apiError, response)) {
				owner.onCatalogFetched(null, true);
			}
		}
		// Always reports the failure as handled.
		return true;
	}
	
	@Override
	protected boolean onError(int statusCode, Exception ex) {
		com.meltario.freeway.android.Utils.logApiDuration(System.currentTimeMillis(), startTime, "getContentCatalog");
		Logger.log("CatalogProvider", "GetCatalogTimer onError: statusCode=" + statusCode);
		Logger.logException(ex);
		if (AppUtils.isDebug()) {
		}
		owner.onCatalogFetched(null, true);
		return super.onError(statusCode, ex);
	}

}
