/*
 * Handles the result of a metadata upload for MetaDataManager. On success it stores the current
 * app and device versions, logs the duration, passes the profile to the listener and then defers
 * to the base callback. Success, fail and error all end the same way: if the owner's refreshOffers
 * is set, they report the CHECKING_FOR_OFFERS step, reset campaigns when the catalogue state is
 * AVAILABLE, request an immediate refresh, and then clear the flag.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.util.SetupProgressListener;

import org.json.JSONObject;

class MetaDataUploadCallback extends BaseNetworkCallback<JSONObject> {
	
	final MetaDataManager owner;
	final long startTime;
	/**
	 * Holds the profile given to uploadMetaData, which may be null.
	 */
	final JSONObject metaData;
	final SetupProgressListener listener;
	
	MetaDataUploadCallback(MetaDataManager owner, Handler handler, AlertHelper alertHelper, Activity activity, boolean showErrorDailog, long startTime, JSONObject metaData, SetupProgressListener listener) {
		super(handler, alertHelper, activity, showErrorDailog);
		this.owner = owner;
		this.startTime = startTime;
		this.metaData = metaData;
		this.listener = listener;
	}

@Override
protected void onSuccess(int statusCode,
			ApiResponse<JSONObject> response) {
		// The versions are written only after the server accepted the upload.
		owner.settings.putString(AppSettings.ConfigKey.APP_VERSION,
				Utils.getAppVersionName(SponsoredDataApplication.getAppContext()), true);
		owner.settings.putString(AppSettings.ConfigKey.DEVICE_VERSION,
				FontProvider.getDeviceVersion(), true);
		Logger.debug( "MetaDataManager",
				"onSuccess");
		long uploadMetaDataFinishTimestamp = System
				.currentTimeMillis();
		Utils.logApiDuration(
				uploadMetaDataFinishTimestamp,
				startTime,
				"setMetaData");
		// The owner's listener is told before super.onSuccess runs.
		if (owner.listener != null && this.metaData != null) {
			owner.listener.onSuccess(this.metaData
					.toString());
		}
		super.onSuccess(statusCode, response);
		if (owner.refreshOffers) {
			if (listener != null) {
				listener.onSetupStep(SetupProgressListener.SetupStep.CHECKING_FOR_OFFERS);
			}
			// Campaigns are reset only when an update is AVAILABLE; refreshImmediately is called
			// either way.
			if (owner.offersManager
					.stateHolder.getValue() == CatalogManager.UpdateType.AVAILABLE) {
				owner.offersManager
						.resetCampaigns();
			}
			owner.offersManager
					.refreshImmediately();
		}
		// Cleared whether or not a refresh ran, so the next upload refreshes only if the flag is
		// set again.
		owner.refreshOffers = false;
	}

// Error handling for uploading metadata
@Override
protected boolean onFail(int statusCode,
			ApiError error,
			ApiResponse<JSONObject> response) {
		Logger.debug("MetaDataManager",
				"onFail");

		// The failure is reported to the listener before logging or the offer refresh.
		if (owner.listener != null) {
			owner.listener.onFailure();
		}
		long uploadMetaDataFinishTimestamp2 = System
				.currentTimeMillis();
		Utils.logApiDuration(
				uploadMetaDataFinishTimestamp2,
				startTime,
				"setMetaData");
		// The response can be null on a failure, so its data is logged only when present.
		if (response != null) {
			Logger.debug( "MetaDataManager",
					"onFail: WebResponse"
							+ response
									.data
									.toString());
		}
		if (owner.refreshOffers) {
			if (listener != null) {
				listener.onSetupStep(SetupProgressListener.SetupStep.CHECKING_FOR_OFFERS);
			}
			if (owner.offersManager
					.stateHolder.getValue() == CatalogManager.UpdateType.AVAILABLE) {
				owner.offersManager
						.resetCampaigns();
			}
			owner.offersManager
					.refreshImmediately();
		}
		owner.refreshOffers = false;
		// The return value is whatever the base callback decides.
		return super.onFail(statusCode,
				error, response);
	}

@Override
protected boolean onError(int statusCode, Exception e) {
		if (owner.listener != null) {
			owner.listener.onFailure();
		}
		long uploadMetaDataFinishTimestamp2 = System
				.currentTimeMillis();
		Utils.logApiDuration(
				uploadMetaDataFinishTimestamp2,
				startTime,
				"setMetaData");
		Logger.debug( "MetaDataManager",
				"onError");
		Logger.logException(e);
		if (owner.refreshOffers) {
			if (listener != null) {
				listener.onSetupStep(SetupProgressListener.SetupStep.CHECKING_FOR_OFFERS);
			}
			if (owner.offersManager
					.stateHolder.getValue() == CatalogManager.UpdateType.AVAILABLE) {
				owner.offersManager
						.resetCampaigns();
			}
			owner.offersManager
					.refreshImmediately();
		}
		owner.refreshOffers = false;

		return super.onError(statusCode, e);
	}

}
