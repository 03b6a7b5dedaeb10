package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.util.TimeConverter;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Claims offers (POST claimCampaign). Each claim reports IN_PROGESS, then CLAIM_SUCCESS,
 * CLAIM_FAIL (the server refused) or CLAIM_ERROR (no answer) to the listeners, on the main thread.
 * A successful claim marks the campaign claimed in the catalog before it is reported, and the
 * catalog is announced again so the lists and the VPN take the new active offer.
 */
public class OfferListMode implements ServiceLocator.ServiceModule {

    private static final String TAG = "OfferListMode";

    public enum ClaimOutcome {
        IN_PROGESS, CLAIM_SUCCESS, CLAIM_FAIL, CLAIM_ERROR
    }

    /** The offer list a claim was started from. */
    public enum ClaimPhase {
        CURRENT
    }

    /** One claim step of one campaign. */
    public static class ClaimResult implements Serializable {
        private final ClaimOutcome outcome;
        private final ClaimPhase phase;

        public ClaimResult(ClaimOutcome outcome, ClaimPhase phase) {
            this.outcome = outcome;
            this.phase = phase;
        }

        public ClaimOutcome getOutcome() {
            return outcome;
        }

        public ClaimPhase getPhase() {
            return phase;
        }
    }

    /** Every result is delivered, also one equal to the previous. */
    private final Event<ClaimResult> results = Event.create(Event.NotifyMode.NEVER);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppSettings settings;
    private CatalogManager catalog;

    @Override
    public void initialize() {
        settings = ServiceLocator.get(AppSettings.class);
        catalog = ServiceLocator.get(CatalogManager.class);
    }

    public void addListener(EventCallback<ClaimResult> listener) {
        results.addListener(listener);
    }

    public void removeListener(EventCallback<ClaimResult> listener) {
        results.removeListener(listener);
    }

    public void claimOffer(ClaimPhase phase, int campaignId) {
        results.setValue(new ClaimResult(ClaimOutcome.IN_PROGESS, phase));
        try {
            WebApiCalls.claimCampaign(new ClaimCallback(this, mainHandler,
                    SponsoredDataApplication.currentActivity == null ? null : SponsoredDataApplication.currentActivity.errorHandler,
                    SponsoredDataApplication.currentActivity, phase, campaignId),
                    String.valueOf(campaignId), new WebApiCalls.RequestOptions(settings, true, false), true);
        } catch (InterruptedException e) {
            Logger.logException(e);
            results.setValue(new ClaimResult(ClaimOutcome.CLAIM_ERROR, phase));
        }
    }

    /**
     * Marks the offer claimed from the answer (claimId, claimedOn, balance, all optional), then
     * reports success and announces the catalog.
     */
    final void onClaimed(ClaimPhase phase, int campaignId, JSONObject response) {
        Campaign campaign = catalog.findCampaign(campaignId, false, false);
        if (campaign != null) {
            String claimedOn = response == null ? null : response.optString("claimedOn");
            if (TextUtils.isEmpty(claimedOn)) {
                claimedOn = TimeConverter.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true, true);
            }
            campaign.setClaimed(true);
            campaign.setAutoClaimed(true);
            campaign.setClaimedOn(claimedOn);
            campaign.setClaimedTime(TimeConverter.parseTimeMillis(claimedOn, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true));
            if (response != null && response.optInt("claimId") != 0) {
                campaign.setClaimId(response.optInt("claimId"));
            }
        }
        if (response != null && response.has("balance")) {
            settings.put(AppSettings.ConfigKey.BALANCE, response.optString("balance"), true);
        }
        results.setValue(new ClaimResult(ClaimOutcome.CLAIM_SUCCESS, phase));
        catalog.notifyCatalogAvailable();
    }

    final void onClaimFailed(ClaimPhase phase, int campaignId, ClaimOutcome outcome) {
        results.setValue(new ClaimResult(outcome, phase));
    }

    /** Answer of one claimCampaign request. */
    static class ClaimCallback extends BaseNetworkCallback<JSONObject> {
        final OfferListMode owner;
        final ClaimPhase phase;
        final int campaignId;

        ClaimCallback(OfferListMode owner, Handler handler, AlertHelper alertHelper, Activity activity,
                      ClaimPhase phase, int campaignId) {
            super(handler, alertHelper, activity, false);
            this.owner = owner;
            this.phase = phase;
            this.campaignId = campaignId;
        }

        @Override
        protected void onSuccess(int responseCode, ApiResponse<JSONObject> response) {
            super.onSuccess(responseCode, response);
            Logger.log(TAG, "claimCampaign: On Success " + campaignId);
            owner.onClaimed(phase, campaignId, response == null ? null : response.data);
        }

        @Override
        protected boolean onFail(int responseCode, ApiError error, ApiResponse<JSONObject> response) {
            Logger.log(TAG, "claimCampaign: On Fail " + responseCode);
            owner.onClaimFailed(phase, campaignId,
                    error == ApiError.NO_NETWORK ? ClaimOutcome.CLAIM_ERROR : ClaimOutcome.CLAIM_FAIL);
            return super.onFail(responseCode, error, response);
        }

        @Override
        protected boolean onError(int responseCode, Exception e) {
            Logger.logException(e);
            owner.onClaimFailed(phase, campaignId, ClaimOutcome.CLAIM_ERROR);
            return super.onError(responseCode, e);
        }
    }
}
