package com.meltario.freeway.android.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.NetworkStateChecker;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.freeway.android.R;
import com.meltario.smb.apps.AppUtils;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.state.VpnState;

/**
 * Tap on a featured offer the user already took (claimed offer or pending reward): opens the app,
 * or its store page when it is not installed, as the offer rows of the lists do. An offer's app is
 * opened only while the VPN is connected or connects by itself; otherwise a toast asks to turn the
 * offer on.
 */
class AppOfferClickListener implements View.OnClickListener {
    final FeaturedOfferPagerAdapter adapter;
    final CatalogWebDataModel.Campaign offer;

    AppOfferClickListener(FeaturedOfferPagerAdapter adapter, CatalogWebDataModel.Campaign offer) {
        this.adapter = adapter;
        this.offer = offer;
    }

    @Override
    public void onClick(View view) {
        CatalogWebDataModel.Content content = offer.getContent();
        if (content == null || TextUtils.isEmpty(content.getPackageName())) {
            Utils.showToastResource(R.string.other_issue_in_validating_offer, Toast.LENGTH_SHORT, false);
            return;
        }
        String packageName = content.getPackageName();
        boolean isConnected = RequestCallback.getConnectionState() == VpnState.CONNECTED;
        if (offer.isRewardCampaign() || isConnected
                || adapter.settings.getBoolean(AppSettings.ConfigKey.AUTO_CONNECT_VPN, true)) {
            FreewaySDKManager freewaySDKManager = ServiceLocator.get(FreewaySDKManager.class);
            if (!freewaySDKManager.isSponsored() && NetworkStateChecker.isSupported()
                    && NetworkStateChecker.getInstance(adapter.activity).isMobileData()
                    && NetworkStateChecker.getInstance(adapter.activity).isRoaming()) {
                adapter.showRoamingHazardToast();
            }
            adapter.trackAppLaunch(packageName, offer.getCampaignId(), offer.getContentId());
            AppUtils.launchOrInstall(packageName, adapter.activity, true, String.valueOf(offer.getCampaignId()),
                    adapter.settings.getString(AppSettings.ConfigKey.APP_USER_ID, true));
        } else {
            Utils.showToast(String.format(adapter.activity.getString(R.string.active_offer_toast_msg),
                    content.getName()), Toast.LENGTH_SHORT, false);
        }
    }
}
