/*
 * Handles the switches and checkboxes on the settings screen and picks a branch by the button's
 * view id. Most branches save the new state in the fragment's AppSettings and pass it on to the
 * SDK, RequestCallback or the presenter. Branches that refuse a change detach the listener, flip
 * the control back and then reattach it, so the reversal does not run this method again. They then
 * explain the refusal with a toast or an alert with id 2020. Fields of BaseSettingsFragment are
 * read and written directly, and settingsFragment.activity must be a BaseActivity, and a
 * BaseVpnActivity for the tunnel switch.
 */
package com.meltario.freeway.android.ui.settings;

import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;
import com.core.lib.util.NetworkStateChecker.NetworkType;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.CarrierInfo;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.SdkConfig;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.ApiEndpoints;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.vpn.ui.BaseVpnActivity;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.smb.core.config.SmbConfig;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.state.VpnState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class SettingsToggleListener
    implements CompoundButton.OnCheckedChangeListener {

    /**
     * The tag is the fragment's name, so log lines from this listener appear under the fragment's
     * tag.
     */
    private static final String TAG = "BaseSettingsFragment";

    final BaseSettingsFragment settingsFragment;

    SettingsToggleListener(BaseSettingsFragment fragment) {
        settingsFragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();

        // Simulation can change only after the SDK is initialized. Otherwise the switch is put
        // back and a toast says why.
        if (id == R.id.switch_simulation) {
            if (settingsFragment.sdk.isSdkInitialized()) {
                settingsFragment.settings.setValue(AppSettings.ConfigKey.SIMULATE_NETWORK, isChecked, true);
                if (!isChecked) {
                    settingsFragment.simulationGroup.setVisibility(View.GONE);
                    // Turning simulation off resets the network name to 0, sets the carrier to
                    // NONE, clears the metadata listener and sets simulation mode 0.
                    settingsFragment.settings.setValue(AppSettings.ConfigKey.SIMULATE_NETWORK_NAME, 0, true);
                    CarrierInfo.setCarrier(CarrierInfo.Carrier.NONE);
                    settingsFragment.sdkController.clearListener();
                    settingsFragment.sdk.startSimulation(0);
                } else {
                    settingsFragment.simulationGroup.setVisibility(View.VISIBLE);
                    // Switching on shows the simulation options and applies the network selected
                    // there.
                    settingsFragment.applySimulationNetwork();
                }
            } else {
                // Here the switch gets settingsFragment.checkedListener reattached instead of this
                // instance, unlike the other branches that revert.
                settingsFragment.simulationSwitch.setOnCheckedChangeListener(null);
                settingsFragment.simulationSwitch.setChecked(!isChecked);
                settingsFragment.simulationSwitch.setOnCheckedChangeListener(settingsFragment.checkedListener);
                settingsFragment.showToast(settingsFragment.getContext().getString(R.string.sdk_not_initialize));
            }
        } else if (id == R.id.check_force_eligible) {
            // The setting is saved before the SDK call. If forceEligible returns anything but
            // ErrorCode.NONE, both the checkbox and the saved value go back to the opposite of
            // isChecked.
            settingsFragment.settings.setValue(AppSettings.ConfigKey.IS_APP_FORCE_ELIGIBLE, isChecked, true);
            ErrorCode errorCode = settingsFragment.sdk.forceEligible(isChecked);
            if (errorCode != ErrorCode.NONE) {
                settingsFragment.showToast(settingsFragment.getContext().getString(R.string.force_eligible_message));
                settingsFragment.forceAppEligibleCheckBox.setOnCheckedChangeListener(null);
                settingsFragment.forceAppEligibleCheckBox.setChecked(!isChecked);
                settingsFragment.settings.setValue(AppSettings.ConfigKey.IS_APP_FORCE_ELIGIBLE, !isChecked, true);
                settingsFragment.forceAppEligibleCheckBox.setOnCheckedChangeListener(SettingsToggleListener.this);
            }
            // Both presenter refreshes run whether or not the change was reverted.
            settingsFragment.presenter.refresh();
            settingsFragment.presenter.refreshList();
        } else if (id == R.id.add_via_Header) {
            settingsFragment.settings.setValue(AppSettings.ConfigKey.APP_ADD_VIA_HEADER, isChecked, true);
        } else if (id == R.id.should_consider_operator_id) {
            settingsFragment.settings.setValue(AppSettings.ConfigKey.SHOULD_CONSIDER_OPERATOR_ID, isChecked, true);
        } else if (id == R.id.notify_on_wifi) {
            settingsFragment.settings.setValue(AppSettings.ConfigKey.NOTIFY_ON_WIFI, isChecked, true);
        } else if (id == R.id.auto_turn_on_vpn) {
            Log.d(TAG, "Auto turn on vpn is Checked: " + isChecked);
            settingsFragment.settings.setValue(AppSettings.ConfigKey.AUTO_CONNECT_VPN, isChecked, true);
        } else if (id == R.id.location_restriction) {
            settingsFragment.settings.setValue(AppSettings.ConfigKey.ENABLE_LOCATION_SETTINGS, isChecked, true);
            ServiceLocator.get(CatalogManager.class).notifyAvailabilityChanged(isChecked);
        } else if (id == R.id.use_production_server) {
            // AppUtils and IS_PRODUCTION are updated before the URL is built from the same
            // settings and before the SdkConfig values are read. Those reads therefore happen
            // after the server switch.
            AppUtils.setProductionServer(isChecked);
            settingsFragment.settings.setValue(AppSettings.ConfigKey.IS_PRODUCTION, isChecked, true);
            String url = ApiEndpoints.buildUrl(settingsFragment.settings);
            settingsFragment.settings.setValue(AppSettings.ConfigKey.SANDBOX_KEY, SdkConfig.getAppUuid(), true);
            settingsFragment.sdk.setDeviceId(SdkConfig.getDevKey());
            settingsFragment.sdk.setServerEndpoint(SdkConfig.getSdkEndpoint());
            settingsFragment.sdk.setAttEligibilityEndPoint(url);
            // The SDK and RequestCallback both get the same URL, and the session is then handled as an
            // error so it restarts against the new server.
            RequestCallback.setCustomEndpoint(url);
            ((BaseFreewayApplication) settingsFragment.getActivity().getApplication()).handleSessionError(true);
        } else if (id == R.id.per_app_stats) {
            // Acts only when the new state differs from the saved IS_PER_APP_META_DATA value. A
            // setChecked that matches the saved value therefore does nothing here.
            if (settingsFragment.settings.getBoolean(AppSettings.ConfigKey.IS_PER_APP_META_DATA, true) != isChecked) {
                boolean isConnectedDisconnected = false;

                // The change is allowed only while the VPN is CONNECTED or IDLE. In any other
                // state the checkbox is reverted and a toast asks for one of those states.
                if (RequestCallback.getConnectionState() == VpnState.CONNECTED || RequestCallback.getConnectionState() == VpnState.IDLE) {
                    isConnectedDisconnected = true;
                }
                Logger.debug(TAG, "isConnectedDisconnected:" + isConnectedDisconnected);

                if (isConnectedDisconnected) {
                    // If the device is not sponsored, the checkbox is reverted and a not-eligible
                    // alert is shown. If it is sponsored, the value is saved and the VPN session
                    // is reset.
                    if (!settingsFragment.sdk.isSponsored()) {
                        settingsFragment.showPerAppStatesCheckBox.setOnCheckedChangeListener(null);
                        settingsFragment.showPerAppStatesCheckBox.setChecked(!isChecked);
                        settingsFragment.showPerAppStatesCheckBox.setOnCheckedChangeListener(SettingsToggleListener.this);
                        ((BaseActivity) settingsFragment.activity).errorHandler.showAlert(
                                settingsFragment.getContext().getString(R.string.dialog_header_alert),
                                settingsFragment.getContext().getString(R.string.dialog_not_eligible_for_sponsorship),
                                2020);
                    } else {
                        settingsFragment.savePerAppMetaData(isChecked);
                        settingsFragment.resetVpnSession();
                        Logger.info(TAG, "per App meta data set.:" + isChecked);
                    }
                } else {
                    // The listener is removed before the toast and the checkbox is reverted after
                    // it. The listener is still detached during setChecked, so the revert does not
                    // run this method again.
                    settingsFragment.showPerAppStatesCheckBox.setOnCheckedChangeListener(null);
                    settingsFragment.showToast(settingsFragment.getContext().getString(R.string.connect_disconnect_state));
                    settingsFragment.showPerAppStatesCheckBox.setChecked(!isChecked);
                    settingsFragment.showPerAppStatesCheckBox.setOnCheckedChangeListener(SettingsToggleListener.this);
                }
            }
        } else if (id == R.id.switch_launch_service) {
            // The event map carries one key, on_or_off, set to "1" or "0", and it is filled only
            // where a tunnel event is tracked.
            Map<String, Object> eventMap = new HashMap<>();

            // autoConnectVisible chooses the mode. When it is true, the switch controls the tunnel
            // and passes through connectivity and sponsorship checks. When it is false, the switch
            // only saves AUTO_CONNECT_VPN and disconnects the VPN when switched off.
            if (settingsFragment.autoConnectVisible) {
                // Both NOT_CONNECTED and NO_CONNECTION count as offline. Offline leads to the
                // final branch, which reverts the switch and shows a no-connection toast.
                if ((NetworkStateChecker.getNetworkType(settingsFragment.activity) != NetworkType.NOT_CONNECTED)
                        && (NetworkStateChecker.getNetworkType(settingsFragment.activity) != NetworkType.NO_CONNECTION)) {
                    if (!settingsFragment.sdk.isSponsored()) {
                        settingsFragment.launchServiceSwitch.setOnCheckedChangeListener(null);
                        // The revert inverts the switch's current checked state, not isChecked.
                        settingsFragment.launchServiceSwitch.setChecked(!settingsFragment.launchServiceSwitch.isChecked());
                        settingsFragment.launchServiceSwitch.setOnCheckedChangeListener(SettingsToggleListener.this);

                        // The reasons are tried in order, and only the first one that matches is
                        // shown: Wi-Fi, no recent operator id (saved as -1), roaming, no active
                        // offers, and last a general not-eligible message. For example, on Wi-Fi
                        // with no active offers, only the Wi-Fi message appears.
                        AlertHelper errorHandler = ((BaseActivity) settingsFragment.activity).errorHandler;
                        if (Utils.isWifiConnected()) {
                            errorHandler.showAlert(
                                    settingsFragment.getContext().getString(R.string.dialog_header_alert),
                                    settingsFragment.getContext()
                                            .getString(R.string.sponsored_data_is_only_available_through_a_cellular_connection),
                                    2020);
                        } else if (settingsFragment.settings.getInt(AppSettings.ConfigKey.RECENT_OPERATOR_ID, true) == -1) {
                            errorHandler.showAlert(
                                    settingsFragment.getContext().getString(R.string.dialog_header_alert),
                                    settingsFragment.getContext()
                                            .getString(R.string.you_are_not_connected_to_a_participating_mobile_operator),
                                    2020);
                        } else if (NetworkStateChecker.getNetworkType(settingsFragment.getActivity()) == NetworkType.ROAMING) {
                            errorHandler.showAlert(
                                    settingsFragment.getContext().getString(R.string.dialog_header_alert),
                                    settingsFragment.getContext()
                                            .getString(R.string.your_cellular_connection_seems_to_be_in_a_roaming_state),
                                    2020);
                        } else if (!settingsFragment.presenter.hasActiveOffers()) {
                            errorHandler.showAlert(
                                    settingsFragment.getContext().getString(R.string.dialog_header_alert),
                                    settingsFragment.getContext().getString(R.string.at_least_one_offer_must_be_active),
                                    2020);
                        } else {
                            errorHandler.showAlert(settingsFragment.getContext().getString(R.string.dialog_header_alert),
                                    settingsFragment.getContext().getString(R.string.dialog_not_eligible_for_sponsorship),
                                    2020);
                        }
                    } else if (!settingsFragment.presenter.hasActiveOffers()) {
                        // A sponsored device without active offers is also refused, and the switch
                        // is reverted.
                        settingsFragment.launchServiceSwitch.setOnCheckedChangeListener(null);
                        settingsFragment.launchServiceSwitch.setChecked(!settingsFragment.launchServiceSwitch.isChecked());
                        settingsFragment.launchServiceSwitch.setOnCheckedChangeListener(SettingsToggleListener.this);
                        ((BaseActivity) settingsFragment.activity).errorHandler.showAlert(
                                settingsFragment.getContext().getString(R.string.dialog_header_alert),
                                settingsFragment.getContext().getString(R.string.at_least_one_offer_must_be_active),
                                2020);
                    } else {
                        ((BaseVpnActivity) settingsFragment.activity).setCallback((BaseVpnActivity.VpnActivityCallback) settingsFragment);
                        ((BaseVpnActivity) settingsFragment.activity).refreshStatus();

                        EventTracker eventTracker = ServiceLocator.get(EventTracker.class);

                        // The tunnel switch event is tracked only after every check has passed.
                        if (isChecked) {
                            eventMap.put(EventTracker.EventKey.on_or_off.toString(), "1");
                            eventTracker.track(EventTracker.EventType.FREEWAY_TUNNEL_SWITCH, eventMap);
                        } else {
                            eventMap.put(EventTracker.EventKey.on_or_off.toString(), "0");
                            eventTracker.track(EventTracker.EventType.FREEWAY_TUNNEL_SWITCH, eventMap);
                        }
                    }
                } else {
                    settingsFragment.launchServiceSwitch.setOnCheckedChangeListener(null);
                    settingsFragment.launchServiceSwitch.setChecked(!settingsFragment.launchServiceSwitch.isChecked());
                    settingsFragment.launchServiceSwitch.setOnCheckedChangeListener(SettingsToggleListener.this);
                    settingsFragment.showToast(
                            settingsFragment.getContext().getString(R.string.dialog_no_internet_connection_message));
                }
            } else {
                // In this mode only the auto-connect preference is saved. Switching on starts
                // nothing here.
                settingsFragment.settings.setValue(AppSettings.ConfigKey.AUTO_CONNECT_VPN, isChecked, true);
                EventTracker eventTracker = ServiceLocator.get(EventTracker.class);

                if (isChecked) {
                    eventMap.put(EventTracker.EventKey.on_or_off.toString(), "1");
                    eventTracker.track(EventTracker.EventType.FREEWAY_TUNNEL_SWITCH, eventMap);
                } else {
                    eventMap.put(EventTracker.EventKey.on_or_off.toString(), "0");
                    eventTracker.track(EventTracker.EventType.FREEWAY_TUNNEL_SWITCH, eventMap);
                    // Only switching off in this mode disconnects the VPN directly.
                    RequestCallback.disconnectVpn();
                }
            }
        } else if (id == R.id.device_wide_vpn_lollipop_and_above) {
            Logger.info(TAG, "Device Wide Vpn: " + isChecked);
            settingsFragment.settings.setValue(AppSettings.ConfigKey.DEVICE_WIDE_VPN, isChecked, true);
            // RequestCallback.setVerbose gets the inverse of isChecked, and the session is reset
            // after the new mode is saved.
            RequestCallback.setVerbose(!isChecked);
            settingsFragment.resetVpnSession();

            // The block-non-sponsored checkbox follows device-wide mode only when
            // SmbConfig.isEnabled(). Otherwise its visibility is left as it is.
            if (SmbConfig.isEnabled()) {
                if (isChecked) {
                    settingsFragment.blockNonSponsoredCheck.setVisibility(View.VISIBLE);
                } else {
                    settingsFragment.blockNonSponsoredCheck.setVisibility(View.GONE);
                }
            }
        } else if (id == R.id.block_non_sponsored_data) {
            Logger.info(TAG, "Block Non Sponsored Data: " + isChecked);
            settingsFragment.settings.setValue(AppSettings.ConfigKey.BLOCK_NON_SPONSORED_DATA, isChecked, true);
            // Besides being saved, the blocking state goes to RequestCallback.setRunning.
            RequestCallback.setRunning(isChecked);
        } else if (id == R.id.control_offer_notification) {
            settingsFragment.settings.setValue(AppSettings.ConfigKey.SHOW_NOTIFICATION_FOR_NEW_OFFER, isChecked, true);
        } else if (id == R.id.switch_data_notifications) {
            settingsFragment.settings.setValue(AppSettings.ConfigKey.ENABLE_DATA_LIMIT_NOTIFICATIONS, isChecked, true);
            // The data-limit options are shown only while these notifications are on.
            if (isChecked) {
                settingsFragment.dataNotificationsGroup.setVisibility(View.VISIBLE);
            } else {
                settingsFragment.dataNotificationsGroup.setVisibility(View.GONE);
            }
        } else if (id == R.id.debug_stats_log) {
            // Switching on deletes any USAGE_DATA_INFO.csv already in external storage, so an old
            // file is not kept. Switching off leaves the file in place.
            if (isChecked) {
                File f = new File(Environment.getExternalStorageDirectory() + "/USAGE_DATA_INFO.csv");
                if (f.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
            settingsFragment.settings.setValue(AppSettings.ConfigKey.IS_NEEDED_TO_WRITE_DEBUG_STATS_FILE, isChecked, true);
            // The same file name goes to RequestCallback.setSession together with the flag.
            RequestCallback.setSession("USAGE_DATA_INFO.csv", isChecked);
        } else if (id == R.id.show_all_rewards) {
            settingsFragment.settings.setValue(AppSettings.ConfigKey.SHOW_ALL_REWARDS, isChecked, true);
            // Only the list is refreshed here, while force-eligible also calls
            // presenter.refresh().
            settingsFragment.presenter.refreshList();
        }
    }
}
