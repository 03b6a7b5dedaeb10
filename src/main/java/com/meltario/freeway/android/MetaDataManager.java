/*
 * Gathers app, locale, operator and device details into one JSON object and uploads it through
 * WebApiCalls.setMetadata, with a MetaDataUploadCallback handling the reply. initialize() must run
 * first, because it loads the settings and SDK manager that buildMetaData reads, the request
 * options and the handler given to the callback. The callback reads the listener and refreshOffers
 * fields and sets refreshOffers back to false after each success, fail or error, so one
 * setRefreshOffers(true) covers one upload.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.core.lib.app.ContextProvider;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.util.SetupProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataManager implements ServiceLocator.ServiceModule {

    private Handler handler;
    private FreewaySDKManager connectionManager;
    boolean refreshOffers;
    CatalogManager offersManager;
    /**
     * Stays null until initialize() runs, and buildMetaData dereferences it.
     */
    AppSettings settings = null;

    private Context context;

    /**
     * onSuccess receives the text of the profile passed to uploadMetaData, not the whole metadata,
     * and is called only when a profile was given.
     */
    public interface MetaDataListener {
        void onSuccess(String metaDataStr);

        void onFailure();
    }

    private WebApiCalls.RequestOptions requestConfig;
    public MetaDataListener listener;

    public MetaDataManager(final Context context) {
        this.context = context;
    }

    public void setListener(MetaDataListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Uploads without a profile, so on success the listener's onSuccess is not called.
     */
    public void uploadMetaData(final SetupProgressListener setupProgressListener) {
        uploadMetaData(setupProgressListener, null);
    }

    public void uploadMetaData(final SetupProgressListener setupProgressListener, JSONObject profile) {
        Logger.debug("MetaDataManager", "setMetaData api call");
        // The start time goes to the callback, which logs the elapsed time against it when a
        // result arrives.
        final long uploadMetaDataTimestamp = System.currentTimeMillis();
        Utils.logApiDuration(0, uploadMetaDataTimestamp, "setMetaData");

        final JSONObject metaData = buildMetaData();
        // The profile is nested under the "profile" key of the uploaded object.
        if (profile != null) {
        	mergeProfile(metaData, profile);
        }
        String metaDataJson = metaData.toString();
        // The payload carries the auth token, so only its size is logged
        Logger.debug("MetaDataManager", "Json to upload: " + metaDataJson.length() + " chars");
        // Fetched here so the callback can reset and refresh offers once the upload finishes.
        this.offersManager = (CatalogManager) ServiceLocator
                .get(CatalogManager.class);
        try {
            // The error handler and activity come from the current activity and are null when
            // there is none. The handler is null if initialize() has not run.
            WebApiCalls.setMetadata(new MetaDataUploadCallback(this, this.handler, SponsoredDataApplication.currentActivity == null ? null : SponsoredDataApplication.currentActivity.errorHandler, SponsoredDataApplication.currentActivity, true, uploadMetaDataTimestamp, profile, setupProgressListener), metaDataJson, requestConfig, true);

        } catch (InterruptedException e) {
            e.printStackTrace();
            // Here only the listener learns of the failure, and refreshOffers keeps its value for
            // the next upload.
            if(listener != null){
                listener.onFailure();
            }
        }
    }

	/**
	 * If the put fails, the error is printed and the metadata is uploaded without the profile.
	 */
	private void mergeProfile(JSONObject metaData, JSONObject profile) {
		try {
			metaData.put("profile", profile);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
    public void setRefreshOffers(boolean refreshOffers) {
        this.refreshOffers = refreshOffers;
    }

    /**
     * Each section has its own try block, so a JSON failure skips the rest of that section but
     * still returns the other sections.
     */
    private JSONObject buildMetaData() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true));
            obj.put("locale", Utils.getCurrentLocale());
            obj.put("extraInfo", buildExtraInfo());
            obj.put("platform", "ANDROID");
            obj.put("appVersion", Utils.getAppVersionName(SponsoredDataApplication.getAppContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final boolean isRoaming = NetworkStateChecker.getInstance(ContextProvider.getContext()).isRoaming();

        final int[] operatorMccMnc = FontProvider.getOperatorMccMnc(context);
        final int[] networkMccMnc = FontProvider.getNetworkMccMnc(context);

        // Both code arrays must be non-null and non-empty; index 0 is read as the MCC and index 1
        // as the MNC.
        if (operatorMccMnc != null && operatorMccMnc.length > 0 && networkMccMnc != null && networkMccMnc.length > 0) {
            try {
                JSONObject operator = new JSONObject();
                operator.put("operatorId", settings.getInt(AppSettings.ConfigKey.RECENT_OPERATOR_ID, true));

                // A simulated network reports the carrier's codes instead of the live ones
                if(connectionManager.isSdkInitialized() && settings.getBoolean(AppSettings.ConfigKey.SIMULATE_NETWORK, true)) {
                    operator.put("roamingState", false);
                    operator.put("operatorMCC", CarrierInfo.getMccMnc(context)[0]);
                    operator.put("operatorMNC", CarrierInfo.getMccMnc(context)[1]);
                    operator.put("networkMCC", CarrierInfo.getSimMccMnc(context)[0]);
                    operator.put("networkMNC", CarrierInfo.getSimMccMnc(context)[1]);
                }
                else {
                    operator.put("roamingState", isRoaming);
                    operator.put("operatorMCC", operatorMccMnc[0]);
                    operator.put("operatorMNC", operatorMccMnc[1]);
                    operator.put("networkMCC", networkMccMnc[0]);
                    operator.put("networkMNC", networkMccMnc[1]);
                }
                obj.put("operator", operator);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Without codes, an empty operator object is still sent, so the "operator" key is
            // present either way.
            JSONObject operator = new JSONObject();
            try {
                obj.put("operator", operator);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject device = new JSONObject();
            device.put("version", FontProvider.getDeviceVersion());
            device.put("brand", Build.BRAND);
            obj.put("device", device);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }


    private JSONObject buildExtraInfo() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("deviceLocale", Utils.getCurrentLocaleStandard());
        return obj;
    }

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread.
     * settings has to be loaded before the RequestOptions that wrap it are built.
     */
    @Override
    public void initialize() {
        connectionManager = (FreewaySDKManager) ServiceLocator
                .get(FreewaySDKManager.class);
        this.settings = ServiceLocator.get(AppSettings.class);
        this.requestConfig = new WebApiCalls.RequestOptions(this.settings, false, false);
        handler = new Handler();
    }
}
