/*
 * Handles the action button on an offer row. It reads the row index from the view tag, then either
 * opens the detail screen or launches or installs the offer's app. Reward campaigns, and offers
 * that the adapter's filter rejects, go to the detail screen. Any other offer needs a package name
 * plus either a connected VPN or the AUTO_CONNECT_VPN setting before it launches, with a roaming
 * warning first when the device is unsponsored and on mobile data while roaming. It reads the
 * adapter's offers, filter, settings, resources and activity directly.
 */
package com.meltario.freeway.android.adapters;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.core.lib.util.NetworkStateChecker;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.smb.apps.AppUtils;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.state.VpnState;

class OfferActionClickListener implements View.OnClickListener {
    final CategoryOffersListAdapter adapter;

    OfferActionClickListener(CategoryOffersListAdapter a_) {
        adapter = a_;
    }

    @Override
    public void onClick(View v1) {
        // The tag stored under whole_item holds the row index as text; a non-numeric tag throws
        // NumberFormatException.
        int position = Integer.parseInt(v1.getTag(R.id.whole_item).toString());
        // An index at or past the current list size does nothing, which guards against an index
        // left over from a longer list.
        if (position < adapter.offers.size()) {
            CatalogWebDataModel.Campaign offer;
            offer = adapter.offers.get(position);

            // Reward campaigns and offers the filter does not accept open the detail screen.
            if (offer.isRewardCampaign() || !adapter.offerFilter.accepts(offer)) {

                Intent details = new Intent(adapter.activity, com.meltario.freeway.android.ui.OffersAndRewardDetailActivity.class);
                details.putExtra("from", adapter.listType.toString());
                details.putExtra("campaignId",adapter.offers.get(position).getCampaignId());
                details.putExtra("isReward",adapter.offers.get(position).isRewardCampaign());
                    adapter.activity.startActivity(details);

                return;
            }

            CatalogWebDataModel.Content content = offer.getContent();
            // These empty defaults send a campaign with no content to the "other issue" toast.
            String packageName = "";

            String appname = "";

            if(content !=null){
                packageName = content.getPackageName();

                appname = content.getName();
            }

            // The message is built before the checks but is only shown when the VPN is down and
            // auto-connect is off; without content the app name is empty.
            String prompToInstall = String.format(adapter.resources.getString(R.string.active_offer_toast_msg), appname);

            if(!packageName.equalsIgnoreCase("")){
                boolean isConnected = RequestCallback.getConnectionState() == VpnState.CONNECTED;
                // The launch goes ahead when the VPN is already connected or when the auto-connect
                // setting is on.
                if(isConnected || adapter.settings.getBoolean(AppSettings.ConfigKey.AUTO_CONNECT_VPN, true)){
                    FreewaySDKManager freewaySDKManager = ServiceLocator.get(FreewaySDKManager.class);
                    // isSupported is checked before the state checker is used; the warning does
                    // not stop the launch below.
                    if(!freewaySDKManager.isSponsored() && NetworkStateChecker.isSupported()
                            && NetworkStateChecker.getInstance(adapter.activity).isMobileData()
                            && NetworkStateChecker.getInstance(adapter.activity).isRoaming()){
                        adapter.showRoamingHazard();
                    }

                    // The launch is recorded with the campaign and content ids before the app is
                    // launched or its install is started.
                    adapter.trackLaunch(packageName, offer.getCampaignId(), offer.getContentId());
                    AppUtils.launchOrInstall(packageName, adapter.activity, true,
                            String.valueOf(offer.getCampaignId()), adapter.settings.getString(AppSettings.ConfigKey.APP_USER_ID, true));

                }else{
                    Utils.showToast(prompToInstall, Toast.LENGTH_SHORT, false);
                }
            }else{
                Utils.showToastResource(R.string.other_issue_in_validating_offer, Toast.LENGTH_SHORT, false);
            }

        }
    }
}
