/*
 * Builds and runs the settings screen, turning stored AppSettings values into checkbox, switch and
 * radio states, and passing user changes back through shared listeners. onCreateView inflates the
 * layout, registers a local broadcast receiver for VPN state, seeds each control, and then
 * attaches listeners. Most controls get their value before their listener is attached, so seeding
 * does not trigger a save. The launch-service switch follows VPN state from both an initial
 * RequestCallback read and later broadcasts. Fragment, receiver and listener helpers share the
 * package-private fields, the cached activity and the tap counters.
 */
package com.meltario.freeway.android.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.CampaignListener;
import com.meltario.freeway.android.CarrierInfo;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.DataLimitMapping;
import com.meltario.freeway.android.DenominationManager;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.MetaDataManager;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.vpn.ui.BaseVpnActivity;
import com.meltario.freeway.android.R;
import com.meltario.smb.apps.AppUtils;
import com.meltario.vpn.state.ResultCode;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.state.VpnState;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Settings screen shared by concrete fragments, which supply the row and proxy-button click
 * handling through createClickListener. Most toggles persist to AppSettings through the shared
 * checkedListener, and the VPN switch follows VPN state broadcasts.
 */
public abstract class BaseSettingsFragment extends Fragment implements CampaignListener, BaseVpnActivity.VpnActivityCallback {
    private TextView vpnStatusText;
    private CheckBox deviceWideVpnCheck;
    /**
     * Package-private controls like this one can be read by the listener helper classes, which are
     * built with a reference to this fragment.
     */
    CheckBox blockNonSponsoredCheck;
    private CheckBox showAllRewardsCheck;
    Switch launchServiceSwitch;
    private TextView simulationText;
	Switch simulationSwitch;
    RadioGroup simulationGroup;
    private ImageView signOutIcon;
    private TextView versionText;
    private RadioButton attRadio;
    private RadioButton orangeRadio;
    private RadioButton tMobileRadio;
    EditText serverIpEdit;
    EditText serverPortEdit;
    EditText serverSecretEdit;
    private TextView signOutText;
    public AppSettings settings;
    private CheckBox addViaHeaderCheck;
    private CheckBox useProductionServerCheck;
    private CheckBox locationRestrictionCheck;
    CheckBox showPerAppStatesCheckBox;
    CheckBox forceAppEligibleCheckBox;
    private CheckBox shouldConsiderOperatorId;
    private CheckBox notifyOnWifi;
    private CheckBox showNotificationControl;
    private LinearLayout debugSettingsLayout;
    private RelativeLayout rateFreewayLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout contactLayout;
    private RadioButton englishRadio;
    private RadioButton indonesianRadio;
    private RadioButton malayRadio;
    private RadioButton spanishRadio;
    private RadioButton deviceLocaleRadio;
    private RelativeLayout vpnTextLayout;
    private RelativeLayout termsLayout;
    private RelativeLayout privacyLayout;
    private RelativeLayout dmcaLayout;
    private RelativeLayout requestAppLayout;
    private RelativeLayout signOutLayout;
    private RelativeLayout resetLayout;
    private RelativeLayout changePasswordLayout;
    private RelativeLayout localeChangeLayout;
    private RelativeLayout resetDataUsageLayout;
    private Switch autoConnectSwitch;
    /**
     * Chooses which VPN switch is used. When false, onCreateView hides the auto-connect row and
     * seeds launchServiceSwitch from AUTO_CONNECT_VPN. When true, updateVpnSwitch and onDetach
     * drive launchServiceSwitch instead. This class only reads the flag.
     */
    boolean autoConnectVisible = false;
    public Activity activity;
    private VpnStateReceiver vpnStateReceiver;
    /**
     * Together with tapCount, this holds the state of the version-tap window in handleVersionTap.
     * It is set on the first tap of a run and cleared when the tenth tap lands.
     */
    boolean unlockScheduled;
    int tapCount = 0;
    /**
     * Both services are resolved during field initialization, when the fragment is constructed, so
     * presenter is already usable in onCreate.
     */
    MetaDataManager sdkController = ServiceLocator.get(MetaDataManager.class);
    final CatalogManager presenter = ServiceLocator.get(CatalogManager.class);
    FreewaySDKManager sdk;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment. It is
     * used only to post the delayed tap-window reset.
     */
    private Handler handler = new Handler();
    private Button setAttButton;
    private Button setMeltarioButton;
    private LinearLayout settingContent;
    private RadioGroup localeLanguageGroup;
    private CheckBox logStatsCheckBox;
    private Button saveCoinfigurationButton;


    /**
     * Package-private so DataLimitCheckListener, which is given this fragment, can reach the
     * group.
     */
    RadioGroup dataNotificationsGroup;
    private TextView dataNotificationsText;
    private Switch dataNotificationsSwitch;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings must be resolved first, because almost every later step reads from it to seed a
        // control.
        settings = ServiceLocator.get(AppSettings.class);
        sdk = ServiceLocator.get(FreewaySDKManager.class);
        View rootView = inflater.inflate(R.layout.fragment_settings_revised, container, false);
        // The cached activity is later cast to BaseActivity and BaseVpnActivity, so the host must
        // be both for those paths to work.
        activity = getActivity();
        vpnStateReceiver = new VpnStateReceiver();
        IntentFilter statusIntentFilter = new IntentFilter();
        // The action string must match both the sender's action and the check in
        // VpnStateReceiver.onReceive.
        statusIntentFilter.addAction("com.meltario.smb.android.vpn_state");
        // Each view creation registers a new receiver object. onDestroyView unregisters the one
        // held in the field, which is the latest.
        LocalBroadcastManager.getInstance(activity).registerReceiver(vpnStateReceiver, statusIntentFilter);

        vpnStatusText = (TextView) rootView.findViewById(R.id.vpn_status);
        simulationText = (TextView) rootView.findViewById(R.id.txt_simulation);
		showPerAppStatesCheckBox = (CheckBox) rootView.findViewById(R.id.per_app_stats);
		forceAppEligibleCheckBox = (CheckBox) rootView.findViewById(R.id.check_force_eligible);
        deviceWideVpnCheck = (CheckBox) rootView.findViewById(R.id.device_wide_vpn_lollipop_and_above);
        blockNonSponsoredCheck = (CheckBox) rootView.findViewById(R.id.block_non_sponsored_data);
        showAllRewardsCheck = (CheckBox) rootView.findViewById(R.id.show_all_rewards);
        launchServiceSwitch = (Switch) rootView.findViewById(R.id.switch_launch_service);
	    simulationSwitch = (Switch) rootView.findViewById(R.id.switch_simulation);
        simulationGroup = (RadioGroup) rootView.findViewById(R.id.rg_simulation);
        orangeRadio = (RadioButton) rootView.findViewById(R.id.rb_simulate_orange);
        attRadio = (RadioButton) rootView.findViewById(R.id.rb_simulate_att);
        tMobileRadio = (RadioButton) rootView.findViewById(R.id.rb_simulate_t_mobile);
        vpnTextLayout = (RelativeLayout) rootView.findViewById(R.id.vpn_text_relative_layout);
        rateFreewayLayout = (RelativeLayout) rootView.findViewById(R.id.rate_freeway_rll);
        helpLayout = (RelativeLayout) rootView.findViewById(R.id.help_rll);
        contactLayout = (RelativeLayout) rootView.findViewById(R.id.contact_rll);
        termsLayout = (RelativeLayout) rootView.findViewById(R.id.btn_terms);
        privacyLayout = (RelativeLayout) rootView.findViewById(R.id.btn_privacy);
        dmcaLayout = (RelativeLayout) rootView.findViewById(R.id.btn_dmca);
        requestAppLayout = (RelativeLayout) rootView.findViewById(R.id.btn_request_app);
	    resetDataUsageLayout = (RelativeLayout) rootView.findViewById(R.id.btn_reset_data_usage);
        signOutLayout = (RelativeLayout) rootView.findViewById(R.id.btn_sign_out);
        resetLayout = (RelativeLayout) rootView.findViewById(R.id.btn_reset);
        localeChangeLayout = (RelativeLayout) rootView.findViewById(R.id.btn_locale_change);
        localeLanguageGroup = (RadioGroup) rootView.findViewById(R.id.locale_language_rg);
		englishRadio = (RadioButton) rootView.findViewById(R.id.english_rb);
        indonesianRadio = (RadioButton) rootView.findViewById(R.id.indonesian_rb);
        malayRadio = (RadioButton) rootView.findViewById(R.id.malay_rb);
        spanishRadio = (RadioButton) rootView.findViewById(R.id.espanol_rb);
        deviceLocaleRadio = (RadioButton) rootView.findViewById(R.id.device_locale_rb);
        // The locale radios are seeded and listened to only in development builds. The current
        // locale is checked before UpdateOnCheckListener is attached, so that programmatic check
        // does not apply a locale change.
        if (getResources().getBoolean(R.bool.is_development)) {
            selectCurrentLocale();
            localeLanguageGroup.setOnCheckedChangeListener(new UpdateOnCheckListener(this));
        }
        changePasswordLayout = (RelativeLayout) rootView.findViewById(R.id.btn_change_password);
        // These two views are looked up inside the sign-out row, not from the root view.
        signOutText = (TextView) signOutLayout.findViewById(R.id.signout_text);
        signOutIcon = (ImageView) signOutLayout.findViewById(R.id.ic_signout);
        versionText = (TextView) rootView.findViewById(R.id.version_number);
        // Shows the "v" string resource directly followed by the app's version name.
        versionText.setText(getResources().getString(R.string.v) + Utils.getAppVersionName(activity));
	    // The reset-data-usage row is always hidden here, although bindClickListeners still gives
	    // it the shared click listener.
	    resetDataUsageLayout.setVisibility(View.GONE);
        addViaHeaderCheck = (CheckBox) rootView.findViewById(R.id.add_via_Header);
        useProductionServerCheck = (CheckBox) rootView.findViewById(R.id.use_production_server);
        shouldConsiderOperatorId = (CheckBox) rootView.findViewById(R.id.should_consider_operator_id);
	    logStatsCheckBox = (CheckBox) rootView.findViewById(R.id.debug_stats_log);
        notifyOnWifi = (CheckBox) rootView.findViewById(R.id.notify_on_wifi);
        showNotificationControl = (CheckBox) rootView.findViewById(R.id.control_offer_notification);
        autoConnectSwitch = (Switch) rootView.findViewById(R.id.auto_turn_on_vpn);
        locationRestrictionCheck = (CheckBox) rootView.findViewById(R.id.location_restriction);
        setAttButton = (Button) rootView.findViewById(R.id.set_att_proxy);
        setMeltarioButton = (Button) rootView.findViewById(R.id.set_meltario_proxy);
        serverIpEdit = (EditText) rootView.findViewById(R.id.server_ip);
        serverPortEdit = (EditText) rootView.findViewById(R.id.server_port);
        serverSecretEdit = (EditText) rootView.findViewById(R.id.server_secret);
        saveCoinfigurationButton = (Button) rootView.findViewById(R.id.save_configuration);
        // clickListener is a field initialized at construction, so it already exists here even
        // though it is declared at the end of the class.
        saveCoinfigurationButton.setOnClickListener(clickListener);
        settingContent = (LinearLayout) rootView.findViewById(R.id.setting_container);
        settingContent.setOnClickListener(clickListener);
        LinearLayout companyInfo = (LinearLayout) rootView.findViewById(R.id.company_name_container);
        companyInfo.setOnClickListener(clickListener);
        // The proxy server fields are prefilled with the host, port and account name that
        // RequestCallback currently reports.
        serverIpEdit.setText(RequestCallback.getServerHost());
        serverPortEdit.setText(RequestCallback.getServerPort());
        serverSecretEdit.setText(RequestCallback.getAccountName());
        debugSettingsLayout = (LinearLayout) rootView.findViewById(R.id.debug_settings_layout);
        // Runs before bindClickListeners, so the debug checkboxes it seeds do not yet have
        // checkedListener attached and nothing is written back.
        updateDevelopmentSettings();
        /* check the offer settings */
        notifyOnWifi.setChecked(settings.getBoolean(AppSettings.ConfigKey.NOTIFY_ON_WIFI, true));
        showNotificationControl.setChecked(settings.getBoolean(AppSettings.ConfigKey.SHOW_NOTIFICATION_FOR_NEW_OFFER, true));

        // When autoConnectVisible is false, the auto-connect row is hidden and the same
        // AUTO_CONNECT_VPN value seeds launchServiceSwitch instead.
        if (autoConnectVisible) {
            autoConnectSwitch.setChecked(settings.getBoolean(AppSettings.ConfigKey.AUTO_CONNECT_VPN, true));
        } else {
            rootView.findViewById(R.id.vpn_text_relative_layout1).setVisibility(View.GONE);
            launchServiceSwitch.setChecked(settings.getBoolean(AppSettings.ConfigKey.AUTO_CONNECT_VPN, true));
        }
	    showPerAppStatesCheckBox.setChecked(settings.getBoolean(AppSettings.ConfigKey.IS_PER_APP_META_DATA,true));
	    boolean canLogStats = settings.getBoolean(AppSettings.ConfigKey.IS_NEEDED_TO_WRITE_DEBUG_STATS_FILE,
			    true);
		// The stats-file flag is pushed to RequestCallback on every view creation, so logging matches
		// the stored preference even if the checkbox is never touched.
		RequestCallback.setSession("USAGE_DATA_INFO.csv",canLogStats);
	    // The value is set before the listener is attached, so loading the stored flag does not
	    // re-save it.
	    logStatsCheckBox.setChecked(canLogStats);
	    logStatsCheckBox.setOnCheckedChangeListener(checkedListener);
        // Both branches hide the change-password row; only the sign-out label differs.
        // refreshSignInState repeats this same logic.
        if (settings.getBoolean(AppSettings.ConfigKey.IS_TRIAL_USER, true)) {
            changePasswordLayout.setVisibility(View.GONE);
            signOutText.setText("register or Sign In");
            signOutIcon.setImageResource(R.drawable.ic_sign_out);
        } else {
            changePasswordLayout.setVisibility(View.GONE);
            signOutText.setText(R.string.log_out);
            signOutIcon.setImageResource(R.drawable.ic_sign_out);
        }

        applyTypeface(rootView);
        // If apps are not loaded, the device-wide checkbox is hidden, and bindClickListeners skips
        // its listener under the same check. When device-wide VPN is off, the block-non-sponsored
        // option is hidden.
        if (AppUtils.getAppsLoaded()) {
            deviceWideVpnCheck.setChecked(settings.getBoolean(AppSettings.ConfigKey.DEVICE_WIDE_VPN, true));

            if (!settings.getBoolean(AppSettings.ConfigKey.DEVICE_WIDE_VPN, true)) {
                blockNonSponsoredCheck.setVisibility(View.GONE);
            }
        } else {
            deviceWideVpnCheck.setVisibility(View.GONE);
        }
        bindClickListeners();
        // Unlike the toggles above, this one is set after bindClickListeners attached
        // checkedListener. If the stored value differs from the layout's initial state, the
        // listener runs.
        blockNonSponsoredCheck.setChecked(settings.getBoolean(AppSettings.ConfigKey.BLOCK_NON_SPONSORED_DATA, true));
        simulationSwitch.setChecked(settings.getBoolean(AppSettings.ConfigKey.SIMULATE_NETWORK, true));

        // With simulation on, applySimulationNetwork acts on whichever radio the group has checked
        // at this point. With simulation off, the carrier is reset to NONE.
        if (simulationSwitch.isChecked()) {
            simulationGroup.setVisibility(View.VISIBLE);
            applySimulationNetwork();
        } else {
            CarrierInfo.setCarrier(CarrierInfo.Carrier.NONE);
            simulationGroup.setVisibility(View.GONE);
        }

        // The simulation switch and radio group get their listeners only after their initial state
        // is in place.
        simulationSwitch.setOnCheckedChangeListener(checkedListener);
        simulationGroup.setOnCheckedChangeListener(new RefreshOnCheckListener(this));
        // Broadcasts only report later changes, so the switch is first synced with the connection
        // state RequestCallback holds now.
        refreshVpnState();
        dataNotificationsSwitch = (Switch) rootView.findViewById(R.id.switch_data_notifications);
        dataNotificationsText = (TextView) rootView.findViewById(R.id.txt_data_notifications);
        dataNotificationsGroup = (RadioGroup) rootView.findViewById(R.id.rg_data_notifications);
        // Needs the three data-notification views found just above.
        setupDataLimitNotifications();
        return rootView;
    }

    /**
     * The device-locale flag wins over any stored locale. Otherwise the stored locale string is
     * compared with each AppLocale value in turn. If none matches, no radio is checked.
     */
    private void selectCurrentLocale() {
        if (settings.getBoolean(AppSettings.ConfigKey.IS_DEVICE_LOCALE_ACTIVE, true)) {
            localeLanguageGroup.check(R.id.device_locale_rb);
        } else if (settings.getString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, true).equals(Utils.AppLocale.en.toString())) {
            localeLanguageGroup.check(R.id.english_rb);
        } else if (settings.getString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, true).equals(Utils.AppLocale.in.toString())) {
            localeLanguageGroup.check(R.id.indonesian_rb);
        } else if (settings.getString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, true).equals(Utils.AppLocale.ms.toString())) {
            localeLanguageGroup.check(R.id.malay_rb);
        } else if (settings.getString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, true).equals(Utils.AppLocale.es.toString())) {
            localeLanguageGroup.check(R.id.espanol_rb);
        }
    }

    /**
     * The switch is checked, and the group's visibility set, before checkedListener is attached,
     * so the initial value is not saved again.
     */
    private void setupDataLimitNotifications() {
        boolean isLimitEnabled = settings.getBoolean(AppSettings.ConfigKey.ENABLE_DATA_LIMIT_NOTIFICATIONS, true);
        dataNotificationsSwitch.setChecked(isLimitEnabled);
        if (isLimitEnabled) {
            dataNotificationsGroup.setVisibility(View.VISIBLE);
        } else {
            dataNotificationsGroup.setVisibility(View.GONE);
        }

        dataNotificationsSwitch.setOnCheckedChangeListener(checkedListener);
        // The stored DATA_LIMIT_SELECTION integer is used as an index into
        // DataLimitMapping.selectionMap, so it must lie within that array. Any mapped value other
        // than the three cases leaves the group unchecked.
        switch (DataLimitMapping.selectionMap[settings.getInt(AppSettings.ConfigKey.DATA_LIMIT_SELECTION, true)]) {
            case NINETY_PERCENT:
                dataNotificationsGroup.check(R.id.rb_ninety_percent);
                break;
            case FIFTY_PERCENT:
                dataNotificationsGroup.check(R.id.rb_fifty_percent);
                break;
            case HUNDRED_PERCENT:
                dataNotificationsGroup.check(R.id.rb_hundered_percent);
                break;
            default:
                break;
        }
        // Attached after the initial check, so seeding the radio does not trigger
        // DataLimitCheckListener.
        dataNotificationsGroup.setOnCheckedChangeListener(new DataLimitCheckListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment as a CampaignListener; onDestroy removes it. The status update
        // is requested right after registering.
        presenter.addListener(this);
        presenter.updateOngoingStatus();
    }

    @Override
    public void onDestroyView() {
        // Balances the registration made in onCreateView, and runs before the view is torn down.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(vpnStateReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        ((BaseVpnActivity) activity).setCallback(null);

        // When autoConnectVisible is true, the switch's checked state is inverted while its
        // listener is detached, so checkedListener does not see the change.
        if (autoConnectVisible) {
            launchServiceSwitch.setOnCheckedChangeListener(null);
            launchServiceSwitch.setChecked(!launchServiceSwitch.isChecked());
            launchServiceSwitch.setOnCheckedChangeListener(checkedListener);
        }
    }

    @Override
    public void onServiceEvent(int event, final String status, final String statusCode) {
    }

    @Override
    public void onVpnStatusChanged(boolean connected) {
        // Re-checks whether the VPN text row should show each time the VPN status changes.
        updateVpnTextVisibility();

        // A disconnected status also tears down the VPN session on the RequestCallback side.
        if (!connected) {
            RequestCallback.disconnectVpn();
        }
    }

    /**
     * Declared as an inner class so it can call the fragment's updateVpnSwitch directly.
     */
    class VpnStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The action is compared ignoring case. The "state" extra is passed through as a
            // VpnState name string.
            if (intent.getAction().equalsIgnoreCase("com.meltario.smb.android.vpn_state")) {
                updateVpnSwitch(intent.getStringExtra("state"));
            }
        }
    }

    /**
     * Shows the VPN text row only when eligibility logic is not in use and eligibility is available or forced.
     */
    private void updateVpnTextVisibility() {
        if (!presenter.shouldUseEligibilityLogic()) {
            if (settings.getBoolean(AppSettings.ConfigKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE) ||
                    settings.getBoolean(AppSettings.ConfigKey.IS_APP_FORCE_ELIGIBLE)) {
                // Visibility is changed only when it differs, so repeated status events do not
                // reset it.
                if (vpnTextLayout.getVisibility() == View.GONE) {
                    vpnTextLayout.setVisibility(View.VISIBLE);
                }
                return;
            }
        }

        // Every path that does not return above leaves the row hidden.
        if (vpnTextLayout.getVisibility() == View.VISIBLE) {
            vpnTextLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the custom font to all the text view and buttons in the settings fragment.
     * @param rootView - the root view of this fragment
     */
    private void applyTypeface(View rootView) {
        ((TextView)rootView.findViewById(R.id.tv1)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv2)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.dmca_policy_text)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.privacy_policy_text)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.rate_freeway_text)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.help_text_view)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.contact_text_view)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.vpn_status)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv_auto_connect)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.reset_text_view)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv5)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv6)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv7)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv8)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv9)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv10)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv11)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv12)).setTypeface(FontProvider.typeface);
        ((RadioButton)rootView.findViewById(R.id.rb_simulate_att)).setTypeface(FontProvider.typeface);
        ((RadioButton)rootView.findViewById(R.id.rb_simulate_orange)).setTypeface(FontProvider.typeface);
        ((RadioButton)rootView.findViewById(R.id.rb_simulate_t_mobile)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv_server_domain_text)).setTypeface(FontProvider.typeface);
        ((EditText)rootView.findViewById(R.id.server_ip)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv_server_port)).setTypeface(FontProvider.typeface);
        ((EditText)rootView.findViewById(R.id.server_port)).setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.tv_server_secret)).setTypeface(FontProvider.typeface);
        ((EditText)rootView.findViewById(R.id.server_secret)).setTypeface(FontProvider.typeface);
        ((Button)rootView.findViewById(R.id.save_configuration)).setTypeface(FontProvider.typeface);
        ((CheckBox)rootView.findViewById(R.id.device_wide_vpn_lollipop_and_above)).setTypeface(FontProvider.typeface);
        ((CheckBox)rootView.findViewById(R.id.block_non_sponsored_data)).setTypeface(FontProvider.typeface);
        ((CheckBox)rootView.findViewById(R.id.checkbox_xtf)).setTypeface(FontProvider.typeface);
		((CheckBox)rootView.findViewById(R.id.per_app_stats)).setTypeface(FontProvider.typeface);
		((CheckBox)rootView.findViewById(R.id.check_force_eligible)).setTypeface(FontProvider.typeface);
        ((CheckBox) rootView.findViewById(R.id.should_consider_operator_id)).setTypeface(FontProvider.typeface);
        ((CheckBox) rootView.findViewById(R.id.notify_on_wifi)).setTypeface(FontProvider.typeface);
        ((CheckBox) rootView.findViewById(R.id.control_offer_notification)).setTypeface(FontProvider.typeface);
        ((CheckBox) rootView.findViewById(R.id.add_via_Header)).setTypeface(FontProvider.typeface);
        ((CheckBox) rootView.findViewById(R.id.location_restriction)).setTypeface(FontProvider.typeface);
        ((CheckBox) rootView.findViewById(R.id.use_production_server)).setTypeface(FontProvider.typeface);
        ((CheckBox) rootView.findViewById(R.id.show_all_rewards)).setTypeface(FontProvider.typeface);
        ((TextView) rootView.findViewById(R.id.network_type)).setTypeface(FontProvider.typeface);
        ((EditText) rootView.findViewById(R.id.att_proxy)).setTypeface(FontProvider.typeface);
        ((EditText) rootView.findViewById(R.id.att_proxy_port)).setTypeface(FontProvider.typeface);
        ((Button) rootView.findViewById(R.id.set_meltario_proxy)).setTypeface(FontProvider.typeface);
        ((EditText) rootView.findViewById(R.id.meltario_proxy)).setTypeface(FontProvider.typeface);
        ((EditText) rootView.findViewById(R.id.meltario_proxy_port)).setTypeface(FontProvider.typeface);
        ((Button) rootView.findViewById(R.id.set_att_proxy)).setTypeface(FontProvider.typeface);
        // These fields must already be bound, which is why applyTypeface runs only after the
        // lookups in onCreateView.
        versionText.setTypeface(FontProvider.typeface);
        simulationText.setTypeface(FontProvider.typeface);
        signOutText.setTypeface(FontProvider.typeface);
        englishRadio.setTypeface(FontProvider.typeface);
        indonesianRadio.setTypeface(FontProvider.typeface);
        malayRadio.setTypeface(FontProvider.typeface);
        spanishRadio.setTypeface(FontProvider.typeface);
        deviceLocaleRadio.setTypeface(FontProvider.typeface);
        ((TextView)rootView.findViewById(R.id.locale_text)).setTypeface(FontProvider.typeface);
    }

    private void bindClickListeners() {
        // The subclass listener is created once per view, and that single instance is shared by
        // every row and both proxy buttons.
        View.OnClickListener onClickListener = createClickListener();
        rateFreewayLayout.setOnClickListener(onClickListener);
        helpLayout.setOnClickListener(onClickListener);
        contactLayout.setOnClickListener(onClickListener);
        termsLayout.setOnClickListener(onClickListener);
        privacyLayout.setOnClickListener(onClickListener);
        dmcaLayout.setOnClickListener(onClickListener);
        requestAppLayout.setOnClickListener(onClickListener);
	    resetDataUsageLayout.setOnClickListener(onClickListener);
        signOutLayout.setOnClickListener(onClickListener);
        resetLayout.setOnClickListener(onClickListener);
        changePasswordLayout.setOnClickListener(onClickListener);
        localeChangeLayout.setOnClickListener(onClickListener);

        // Mirrors the same check in onCreateView: the device-wide checkbox gets a listener only
        // when it is shown.
        if (AppUtils.getAppsLoaded()) {
            deviceWideVpnCheck.setOnCheckedChangeListener(checkedListener);
        }

        blockNonSponsoredCheck.setOnCheckedChangeListener(checkedListener);
	    showPerAppStatesCheckBox.setOnCheckedChangeListener(checkedListener);

        if (autoConnectVisible) {
            autoConnectSwitch.setOnCheckedChangeListener(checkedListener);
        }

        showAllRewardsCheck.setOnCheckedChangeListener(checkedListener);
        // launchServiceSwitch always gets checkedListener here, while the auto-connect switch gets
        // it only when visible.
        launchServiceSwitch.setOnCheckedChangeListener(checkedListener);
        locationRestrictionCheck.setOnCheckedChangeListener(checkedListener);
        addViaHeaderCheck.setOnCheckedChangeListener(checkedListener);
        useProductionServerCheck.setOnCheckedChangeListener(checkedListener);
	    forceAppEligibleCheckBox.setOnCheckedChangeListener(checkedListener);
	    shouldConsiderOperatorId.setOnCheckedChangeListener(checkedListener);
        notifyOnWifi.setOnCheckedChangeListener(checkedListener);
        showNotificationControl.setOnCheckedChangeListener(checkedListener);
	    setAttButton.setOnClickListener(onClickListener);
	    setMeltarioButton.setOnClickListener(onClickListener);
    }

    /**
     * Re-applies the sign-in labels and the debug settings after the sign-in state changes.
     * Because listeners are attached by now, each debug checkbox whose value changes fires
     * checkedListener.
     */
    public void refreshSignInState() {
        if (settings.getBoolean(AppSettings.ConfigKey.IS_TRIAL_USER, true)) {
            changePasswordLayout.setVisibility(View.GONE);
            signOutText.setText("register or Sign In");
            signOutIcon.setImageResource(R.drawable.ic_sign_out);
        } else {
            changePasswordLayout.setVisibility(View.GONE);
            signOutText.setText(R.string.log_out);
            signOutIcon.setImageResource(R.drawable.ic_sign_out);
        }

        updateDevelopmentSettings();
    }

    protected void applySimulationNetwork() {
        // Maps the checked radio to a stored code and a carrier. For example, the Orange radio
        // stores 2 and sets ORANGE. If no radio is checked, the stored code and the carrier stay
        // as they were.
        int id = simulationGroup.getCheckedRadioButtonId();

        if (id == R.id.rb_simulate_att) {
            settings.setInt(AppSettings.ConfigKey.SIMULATE_NETWORK_NAME, 1, true);
            CarrierInfo.setCarrier(CarrierInfo.Carrier.ATT);
        } else if (id == R.id.rb_simulate_orange) {
            settings.setInt(AppSettings.ConfigKey.SIMULATE_NETWORK_NAME, 2, true);
            CarrierInfo.setCarrier(CarrierInfo.Carrier.ORANGE);
        } else if (id == R.id.rb_simulate_t_mobile) {
            settings.setInt(AppSettings.ConfigKey.SIMULATE_NETWORK_NAME, 3, true);
            CarrierInfo.setCarrier(CarrierInfo.Carrier.TMOBILE);
        }
	    // Simulation starts only on an initialized SDK, using the ordinal of the current carrier;
	    // the metadata upload follows. Otherwise only a toast is shown.
	    if(sdk.isSdkInitialized()){
		    sdk.startSimulation(CarrierInfo.getCarrier().ordinal());
		    sdkController.uploadMetaData(null);
	    }else{
		    showToast(getResources().getString(R.string.sdk_not_initialize));
	    }

    }

    /**
     * Outside development builds the debug layout is always hidden, and the debug checkboxes are
     * left untouched.
     */
    private void updateDevelopmentSettings() {
        if (getResources().getBoolean(R.bool.is_development)) {
            if (settings.getBoolean(AppSettings.ConfigKey.SETTING_AREA_UNLOCKED, true)) {
                debugSettingsLayout.setVisibility(View.VISIBLE);
            } else {
                debugSettingsLayout.setVisibility(View.GONE);
            }

	        addViaHeaderCheck.setChecked(settings.getBoolean(AppSettings.ConfigKey.APP_ADD_VIA_HEADER, true));
	        forceAppEligibleCheckBox.setChecked(settings.getBoolean(AppSettings.ConfigKey.IS_APP_FORCE_ELIGIBLE, true));
	        shouldConsiderOperatorId.setChecked(settings.getBoolean(AppSettings.ConfigKey.SHOULD_CONSIDER_OPERATOR_ID, true));
            locationRestrictionCheck.setChecked(settings.getBoolean(AppSettings.ConfigKey.ENABLE_LOCATION_SETTINGS, true));
            useProductionServerCheck.setChecked(settings.getBoolean(AppSettings.ConfigKey.IS_PRODUCTION, true));
            showAllRewardsCheck.setChecked(settings.getBoolean(AppSettings.ConfigKey.SHOW_ALL_REWARDS, true));
        } else {
            debugSettingsLayout.setVisibility(View.GONE);
        }
    }

	public void connectWithAuthToken() {
        // The host activity must be a BaseActivity. Its errorHandler shows the loading alert and
        // is passed to ResetBalanceCallback.
        AlertHelper errorHandler = ((BaseActivity)activity).errorHandler;
		String authTokenKey = settings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true);
		try {
			// The alert is shown before the request starts. If an InterruptedException is thrown,
			// the stack trace is printed and nothing else is done.
			errorHandler.showAlert(getResources().getString(R.string.dialog_header_alert),
					getResources().getString(R.string.dialog_laucher_activity_loading_message),
					550);
			// Sends the stored auth token through WebApiCalls.resetPassword, with a new Handler
			// and ResetBalanceCallback handling the reply.
			WebApiCalls.resetPassword(new ResetBalanceCallback(this, new Handler(), ((BaseActivity) activity).errorHandler,
					activity, false, errorHandler), authTokenKey, new WebApiCalls.RequestOptions(settings, false, false), true);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

    private void refreshVpnState() {
        // The enum is turned into its name, so the initial sync follows the same string path as
        // broadcast states.
        updateVpnSwitch(RequestCallback.getConnectionState().name());
    }

    public void updateVpnSwitch(String status) {
        // Does nothing unless autoConnectVisible is true. The listener is detached during the
        // update, so programmatic changes are not handled as user toggles.
        if (autoConnectVisible) {
            launchServiceSwitch.setOnCheckedChangeListener(null);
            // Matching ignores case, so "connected" counts as CONNECTED. CONNECTED checks the
            // switch; DELETED, IDLE or FAILED unchecks it. Any other state disables the switch and
            // leaves its checked state as it was.
            if (status.equalsIgnoreCase(VpnState.CONNECTED.name())) {
                launchServiceSwitch.setEnabled(true);
                launchServiceSwitch.setChecked(true);
            } else if (status.equalsIgnoreCase(VpnState.DELETED.name()) || status.equalsIgnoreCase(VpnState.IDLE.name())) {
                launchServiceSwitch.setEnabled(true);
                launchServiceSwitch.setChecked(false);
            } else if (status.equalsIgnoreCase(VpnState.FAILED.name())) {
                launchServiceSwitch.setEnabled(true);
                launchServiceSwitch.setChecked(false);
            } else {
                launchServiceSwitch.setEnabled(false);
            }

            // checkedListener is reattached on every path within the visible case.
            launchServiceSwitch.setOnCheckedChangeListener(checkedListener);
        }
    }

    final void resetVpnSession() {
        // Only for sponsored sessions: the VPN is disconnected, then restarted through the host
        // activity, which must be a BaseVpnActivity.
        if (sdk.isSponsored()) {
            RequestCallback.disconnectVpn();
            ((BaseVpnActivity)activity).startVpn();
        }
    }

    /**
     * The preference is written first, then RequestCallback receives the flag as the string "true" or
     * "false".
     */
    void savePerAppMetaData(boolean b) {
		settings.setBoolean(AppSettings.ConfigKey.IS_PER_APP_META_DATA,b,true);
	    // A new single-entry map is built on each call.
	    Map<String, String> metaData = new HashMap<String, String>();
	    metaData.put("perAppMetaDataActiveStatus",String.valueOf(b));
	    RequestCallback.setPreferenceValues(metaData);
    }

	void showToast(String msg){
		// Uses the cached activity as the Context, with the short toast duration.
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each send* helper issues a single-key command map and returns RequestCallback's result code
	 * unchanged.
	 */
	ResultCode sendVpnIp(String ip){
		Map<String,String> map =  new HashMap<>();
		map.put("setVpnIp",ip);
		return RequestCallback.setVpnConfigs(map);
	}

	ResultCode sendVpnPort(String port){
		Map<String,String> map =  new HashMap<>();
		// The port goes out as the raw string; no numeric check is done here.
		map.put("setVpnPort",port);
		return RequestCallback.setVpnConfigs(map);
	}
	ResultCode sendVpnSecret(String secret){
		Map<String,String> map =  new HashMap<>();
		map.put("setVpnSecret",secret);
		return RequestCallback.setVpnConfigs(map);
	}

	// Ten taps toggle the hidden debug settings area.
	final void handleVersionTap() {
		// The first tap of a run posts ResetStateRunnable with a 5000 ms delay and marks the
		// window as scheduled. Later taps in the run do not post again.
		if(!unlockScheduled){
			unlockScheduled = true;
			handler.postDelayed(new ResetStateRunnable(this), 5000L);
		}

		tapCount++;

		// Exactly the tenth tap flips SETTING_AREA_UNLOCKED and the layout visibility, then clears
		// both counters. For example, ten taps on a locked screen store true, show the layout and
		// leave tapCount at 0.
		if(tapCount == 10){
			if (settings.getBoolean(AppSettings.ConfigKey.SETTING_AREA_UNLOCKED, true)) {
				settings.setBoolean(AppSettings.ConfigKey.SETTING_AREA_UNLOCKED, false, true);
				debugSettingsLayout.setVisibility(View.GONE);
			} else {
				settings.setBoolean(AppSettings.ConfigKey.SETTING_AREA_UNLOCKED, true, true);
				debugSettingsLayout.setVisibility(View.VISIBLE);
			}
			tapCount = 0;
			unlockScheduled = false;
		}
	}

	final void applySelectedLocale() {
	    // Each language radio yields its AppLocale code and the standard-format tag from
	    // getLocaleForLanguage. The device-locale radio uses the default Locale's language and the
	    // current locale tag, and sets the device flag.
	    int checkedID = localeLanguageGroup.getCheckedRadioButtonId();
        String languageLocale = null;
        String countryLocale = null;
        boolean shouldCallDefaultLocale = false;
	    if (checkedID == R.id.english_rb) {
		    languageLocale = Utils.AppLocale.en.toString();
            countryLocale = Utils.AppLocale.getLocaleForLanguage(Utils.AppLocale.en.toString());
	    } else if (checkedID == R.id.indonesian_rb) {
		    languageLocale = Utils.AppLocale.in.toString();
            countryLocale = Utils.AppLocale.getLocaleForLanguage(Utils.AppLocale.in.toString());
	    } else if (checkedID == R.id.malay_rb) {
		    languageLocale = Utils.AppLocale.ms.toString();
            countryLocale = Utils.AppLocale.getLocaleForLanguage(Utils.AppLocale.ms.toString());
        } else if (checkedID == R.id.espanol_rb) {
		    languageLocale = Utils.AppLocale.es.toString();
            countryLocale = Utils.AppLocale.getLocaleForLanguage(Utils.AppLocale.es.toString());
        } else if (checkedID == R.id.device_locale_rb) {
            languageLocale = Locale.getDefault().getLanguage();
            countryLocale = Utils.getCurrentLocaleTag();
            shouldCallDefaultLocale = true;
        }

        // If no radio is checked, both strings stay null and the device flag false. Those values
        // are still stored below.
        Logger.log("BaseSettingsFragment","languageLocale: " + languageLocale + "countryLocale: " + countryLocale + " shouldCallDefaultLocale :  " + shouldCallDefaultLocale);
        // All three values are written before setAppLocale runs, and the country passed to it is
        // read from settings after these writes.
        settings.setBoolean(AppSettings.ConfigKey.IS_DEVICE_LOCALE_ACTIVE, shouldCallDefaultLocale, true);
        settings.setString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, languageLocale, true);
        settings.setString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT, countryLocale, true);
	    // Denominations are switched off, then offers are marked for refresh before metadata is
	    // uploaded.
	    ServiceLocator.get(DenominationManager.class).canShowDenominations(false);
	    Utils.setAppLocale(languageLocale, Utils.getCountryFromLocale(settings), getActivity());
	    MetaDataManager metaDataManager = ServiceLocator.get(MetaDataManager.class);
	    metaDataManager.setRefreshOffers(true);
	    metaDataManager.uploadMetaData(null);
    }


	/**
	 * Called from bindClickListeners on each onCreateView, so every new view gets a new listener
	 * from the subclass.
	 */
	protected abstract View.OnClickListener createClickListener();

	/**
	 * Serves only the save button, the settings container and the company info row; it is separate
	 * from the subclass listener. It is built with this fragment during field initialization.
	 */
	private final View.OnClickListener clickListener = new SettingsClickListener(this);

	/**
	 * The one checked-change listener shared by nearly every toggle. updateVpnSwitch and onDetach
	 * detach and reattach it around programmatic changes.
	 */
	final CompoundButton.OnCheckedChangeListener checkedListener = new SettingsToggleListener(this);
}
