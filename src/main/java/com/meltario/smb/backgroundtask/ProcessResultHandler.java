/*
 * Runs on the Looper thread the timer was built on and turns each poll result Bundle into UI and
 * VPN actions. It reads and writes the owner's fields directly (vpnRequestState, lastTopAppName,
 * currentAppName, reconnectPending) and calls its package-private methods, so this class and
 * CheckRunningProcessTimer share one state machine. When no auth token is stored, the message is
 * dropped.
 */
package com.meltario.smb.backgroundtask;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.Utils;
import com.meltario.smb.backgroundtask.CheckRunningProcessTimer.VpnRequestState;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.state.VpnState;

/**
 * Interprets the output received from App usage polling.
 */
class ProcessResultHandler extends Handler {

    final CheckRunningProcessTimer owner;

    ProcessResultHandler(CheckRunningProcessTimer cm) {
        owner = cm;
    }

    @Override
    public void handleMessage(Message msg) {
        String authToken = owner.userSettings.getString(ConfigKey.APP_AUTH_TOKEN, true);
        // Checked again here because the token can be cleared between the tick that posted the
        // message and its handling.
        if (!TextUtils.isEmpty(authToken)) {
            boolean isSponsoredApp = msg.getData().getBoolean("key_is_sponsored_app", false);
            if (isSponsoredApp) {
                owner.currentAppName = "";
                final String pkgName = msg.getData().getString("packagename");
                final String topPkgName = msg.getData().getString("key_top_package_name");
                boolean isForeground = msg.getData().getBoolean("key_is_foreground_app", false);
                if (isForeground) {
                    // REQUEST_SENT only hides the notification, so no launch handling runs while a
                    // VPN restart is in progress.
                    if (owner.vpnRequestState == VpnRequestState.CONNECTED
                            || owner.vpnRequestState == VpnRequestState.CONNECTING_REQUEST
                            || owner.vpnRequestState == VpnRequestState.CONNECT_VPN) {
                        owner.currentAppName = msg.getData().getString("key_app_name");

                        // Example: app X stays on top for three ticks; on the first,
                        // lastTopAppName is empty and differs from X, so the launch is handled; on
                        // the next two the names match and nothing repeats.
                        if (!owner.lastTopAppName.equalsIgnoreCase(owner.currentAppName)) {
                            owner.handleAppLaunch(pkgName);

                            owner.lastTopAppName = owner.currentAppName;

                            if (owner.vpnRequestState != VpnRequestState.CONNECT_VPN) {
                                // The sponsored notification and toast appear only when the VPN is
                                // up and the package has an active offer.
                                if (RequestCallback.getConnectionState() == VpnState.CONNECTED
                                        && owner.offerManager.getActiveOfferPackages().contains(pkgName)) {
                                    owner.overlayManager.showNotification(true);
                                    String campaignId = owner.offerManager
                                            .findCampaignIdByApp(pkgName);
                                    owner.showSponsoredToast(campaignId);
                                } else {
                                    // Otherwise the notify activity is launched only if the
                                    // message setting is on, auto-connect is off, the VPN is not
                                    // connected and the app differs from lastAppName.
                                    if (owner.userSettings.getBoolean(ConfigKey.SHOW_TURN_ACTIVE_OFFER_MSG, true)
                                            && !owner.userSettings.getBoolean(ConfigKey.AUTO_CONNECT_VPN, true)
                                            && VpnState.CONNECTED != RequestCallback.getConnectionState()
                                            && !owner.lastAppName
                                                    .equalsIgnoreCase(owner.currentAppName)) {
                                        owner.launchNotifyActivity();

                                    }
                                    owner.overlayManager.showNotification(false);
                                }
                            } else {
                                owner.overlayManager.showNotification(false);
                            }

                        }
                    } else {
                        owner.overlayManager.showNotification(false);
                    }

                } else {
                    // A sponsored app in the background clears the OK flag and lastTopAppName, so
                    // its return to the foreground is handled as a new launch.
                    Utils.DialogFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(false);
                    owner.lastTopAppName = "";
                    msg.getData().getString("key_app_name");
                    owner.overlayManager.showNotification(false);
                }
                // Runs for foreground and background sponsored apps alike; CONNECTING_REQUEST was
                // set by updateVpnRequestState during the same poll.
                if (owner.vpnRequestState == VpnRequestState.CONNECTING_REQUEST && !TextUtils
                        .isEmpty(owner.userSettings.getString(ConfigKey.APP_AUTH_TOKEN, true))) {
                    // When the connection is not sponsored, a connected VPN is dropped with
                    // reconnectPending cleared, so update does not relaunch DummyActivity, and the
                    // request starts over.
                    if (!CheckRunningProcessTimer.vpnPolicy.isSponsored()) {
                        if (RequestCallback.getConnectionState() == VpnState.CONNECTED) {
                            owner.reconnectPending = false;
                            RequestCallback.disconnectVpn();
                        }
                        owner.vpnRequestState = VpnRequestState.CONNECT_VPN;
                    } else {
                        // REQUEST_SENT stops later ticks from repeating the restart. Without
                        // auto-connect or an active offer, the state returns to CONNECT_VPN and is
                        // tried again on the next poll.
                        if (owner.userSettings.getBoolean(ConfigKey.AUTO_CONNECT_VPN, true)
                                && owner.offerManager.getActiveOfferPackages().contains(pkgName)) {
                            owner.vpnRequestState = VpnRequestState.REQUEST_SENT;
                            owner.loadCampaignInfo(pkgName);
                            owner.restartVpn();
                            Logger.log("CheckRunningProcessTimer", "Vpn restart");
                        } else {
                            owner.vpnRequestState = VpnRequestState.CONNECT_VPN;
                        }
                    }
                }
            } else {

                // No sponsored app is running, so only the notification is hidden.
                owner.overlayManager.showNotification(false);
            }

        }
    }

}
