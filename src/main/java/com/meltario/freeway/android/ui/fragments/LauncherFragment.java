/*
 * Builds the launcher view by reading AppSettings and filling the debug-drawer fields with stored
 * values, or with SdkConfig and ApiEndpoints defaults. It pushes those values into
 * FreewaySDKManager, ApiEndpoints and RequestCallback, so endpoint, HTTPS, device id and carrier
 * settings take effect before any button is used. Clicks go through one shared
 * LauncherClickListener. Checkbox and drawer changes go through separate listener objects, each
 * holding this fragment. onLogoTap counts taps against a delayed ResetSwitchStateRunnable and
 * flips the DRAWER_AREA_UNLOCKED flag.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.SdkConfig;
import com.meltario.freeway.android.catalog.ApiEndpoints;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.FreewayLauncherActivity;
import com.meltario.freeway.android.R;
import com.meltario.vpn.state.RequestCallback;

/**
 * Launcher screen with a hidden debug drawer for editing hosts, keys and carrier flags. Each time
 * its view is built, it pushes the stored settings into the SDK manager and RequestCallback.
 */
public class LauncherFragment extends Fragment {

    /**
     * One listener instance serves every clickable view. It is created in the constructor, so it
     * already exists when onCreateView attaches it.
     */
    private final View.OnClickListener clickListener;

    private BaseActivity activity;

    private Handler handler;

    AppSettings settings;

    EditText devKeyField;

    EditText sdkEndPointField;

    EditText freewayHostField;

    EditText attHostField;

    EditText portField;

    EditText sandboxField;

    LinearLayout sandboxContainer;

    /**
     * Set when the reset runnable is posted in onLogoTap, and cleared there after the tenth tap.
     */
    boolean unlockScheduled;

    /**
     * Taps counted toward the tenth tap that toggles the drawer. onLogoTap resets it to zero when
     * it toggles.
     */
    int tapCount;

    private Button nextButton;

    private TextView registerLabel;

    private TextView signInButton;

    private Button saveButton;

    private Button saveDevKeyButton;

    private Button saveDetailsButton;

    private Button saveFreewayButton;

    private CheckBox sandboxKeyCheckBox;

    private CheckBox attCheckBox;

    private CheckBox verizonCheckBox;

    private CheckBox httpsCheckBox;

    private LinearLayout debugContainer;

    private TextView settingsText;

    FreewaySDKManager apiClient;



    public LauncherFragment (){

        this.clickListener = new LauncherClickListener(this);
        // new Handler() binds to the looper of the thread that constructs the fragment.
        this.handler = new Handler();
        this.tapCount = 0;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null root, so no parent layout params are applied to the root element of
        // activity_launcher.
        View view = inflater.inflate(R.layout.activity_launcher, null);

        this.settings = ServiceLocator.get(AppSettings.class);
        this.activity = (BaseActivity) getActivity();
        this.apiClient = ServiceLocator.get(FreewaySDKManager.class);
        debugContainer = (LinearLayout) view.findViewById(R.id.drawer_debug_value_container);
        nextButton = (Button) view.findViewById(R.id.next);
        settingsText = (TextView) view.findViewById(R.id.settings_text);
        LinearLayout settingsIconContainer = (LinearLayout) view.findViewById(R.id.setting_text_container);
        settingsIconContainer.setOnClickListener(clickListener);
        // Drawer visibility and the settings text colour follow the stored unlock flag. These are
        // the same two changes onLogoTap makes when it toggles the flag.
        if (this.settings.getBoolean(ConfigKey.DRAWER_AREA_UNLOCKED, true)) {
            this.debugContainer.setVisibility(View.VISIBLE);
            settingsText.setTextColor(getResources().getColor(R.color.white));
        } else {
            this.debugContainer.setVisibility(View.GONE);
            settingsText.setTextColor(getResources().getColor(R.color.grey_text_dark));
        }
        this.nextButton.setOnClickListener(this.clickListener);


        this.attHostField = (EditText) view.findViewById(R.id.edit_att_host);
        this.freewayHostField = (EditText) view.findViewById(R.id.edit_freeway_host);
        this.saveFreewayButton = (Button) view.findViewById(R.id.btn_save_freeway_details);
        this.sandboxField = (EditText) view.findViewById(R.id.use_sandbox_textfield);
        this.saveButton = (Button) view.findViewById(R.id.btn_save);
        this.sandboxKeyCheckBox = (CheckBox) view.findViewById(R.id.use_sandbox_key);
        this.sandboxContainer = (LinearLayout) view.findViewById(R.id.use_sandbox_rl);
        this.saveButton.setOnClickListener(this.clickListener);


        // When the sandbox box is checked and the stored key is empty, SdkConfig.getAppUuid
        // supplies a key and it is saved so later builds reuse it. When the box is unchecked, the
        // stored key is set to null.
        this.sandboxKeyCheckBox.setChecked(this.settings.getBoolean(ConfigKey.IS_SANDBOX_KEY, true));
        String sandboxKey;
        if (this.sandboxKeyCheckBox.isChecked()) {
            this.sandboxContainer.setVisibility(View.VISIBLE);
            sandboxKey = this.settings.getString(ConfigKey.SANDBOX_KEY, true);
            if (TextUtils.isEmpty(sandboxKey)) {
                sandboxKey = SdkConfig.getAppUuid();
                this.settings.putString(ConfigKey.SANDBOX_KEY, sandboxKey, true);
            }
            this.sandboxField.setText(sandboxKey);
        } else {
            this.sandboxContainer.setVisibility(View.GONE);
            this.settings.putString(ConfigKey.SANDBOX_KEY, null, true);
        }

        // An empty stored host falls back to ApiEndpoints.getDefaultHost. The fallback is shown in
        // the field but not saved to settings.
        String hostName = this.settings.getString(ConfigKey.FREEWAY_API_ENDPOINT, true);
        if (TextUtils.isEmpty(hostName)) {
            hostName = ApiEndpoints.getDefaultHost(this.settings);
            this.freewayHostField.setText(hostName);
        } else {
            this.freewayHostField.setText(hostName);
        }
        // The eligibility endpoint and RequestCallback share one base URL: host followed by the version
        // path.
        this.apiClient.setAttEligibilityEndPoint(hostName + ApiEndpoints.getVersionPath());
        RequestCallback.setCustomEndpoint(hostName + ApiEndpoints.getVersionPath());
        // The ATT host, port and save-details controls are hidden on every build.
        this.attHostField.setVisibility(View.GONE);
        this.portField = (EditText) view.findViewById(R.id.edit_port);
        this.portField.setVisibility(View.GONE);
        this.saveDetailsButton = (Button) view.findViewById(R.id.btn_save_details);
        this.saveDetailsButton.setVisibility(View.GONE);
        this.attHostField.setVisibility(View.GONE);
        this.devKeyField = (EditText) view.findViewById(R.id.dev_key);
        this.sdkEndPointField = (EditText) view.findViewById(R.id.sdk_end_point);
        this.saveDevKeyButton = (Button) view.findViewById(R.id.btn_save_dev_key);
        this.registerLabel = (TextView) view.findViewById(R.id.btn_register);
        this.signInButton = (TextView) view.findViewById(R.id.btn_sign_in);
        this.signInButton.requestFocus();
        this.registerLabel.setOnClickListener(this.clickListener);
        this.signInButton.setOnClickListener(this.clickListener);

        applyTypefaces(view);

        // setForceAtt takes the stored value before the checkbox listeners exist. The setChecked
        // calls below run after the listeners are attached, so AttCheckListener and
        // VerizonCheckListener fire only if the stored value changes the box's current state.
        this.apiClient.setForceAtt(this.settings.getBoolean(ConfigKey.USE_ATT, true));
        this.attCheckBox = (CheckBox) view.findViewById(R.id.force_att);
        this.verizonCheckBox = (CheckBox) view.findViewById(R.id.force_verizon);
        this.verizonCheckBox.setOnCheckedChangeListener(new VerizonCheckListener(this));
        this.attCheckBox.setOnCheckedChangeListener(new AttCheckListener(this));
        // The sandbox box was already set from settings further up, before this listener was
        // attached, so that first setChecked never reaches SandboxToggleListener.
        this.sandboxKeyCheckBox.setOnCheckedChangeListener(new SandboxToggleListener(this));
        this.attCheckBox.setChecked(this.settings.getBoolean(ConfigKey.USE_ATT, true));
        this.verizonCheckBox.setChecked(this.settings.getBoolean(ConfigKey.USE_VERIZON, true));
        // The HTTPS flag goes straight into ApiEndpoints and RequestCallback. HttpsToggleListener
        // is attached before setChecked, so it fires too if the stored value changes the box's
        // state.
        boolean useHttps = this.settings.getBoolean(ConfigKey.USE_HTTPS, true);
        ApiEndpoints.setSecure(useHttps);
        RequestCallback.setHttps(useHttps);
        this.httpsCheckBox = (CheckBox) view.findViewById(R.id.use_https);
        this.httpsCheckBox.setOnCheckedChangeListener(new HttpsToggleListener(this));
        this.httpsCheckBox.setChecked(this.settings.getBoolean(ConfigKey.USE_HTTPS, true));
        // The stored dev key, or SdkConfig.getDevKey when it is empty, goes both to the field and
        // to apiClient.setDeviceId. The fallback is not saved.
        String devKey = this.settings.getString(ConfigKey.DEV_KEY, true);
        if (TextUtils.isEmpty(devKey)) {
            devKey = SdkConfig.getDevKey();
        }
        this.devKeyField.setText(devKey);
        this.apiClient.setDeviceId(devKey);
        // The SDK endpoint follows the same pattern: stored value or the SdkConfig default, shown
        // in the field and passed to setServerEndpoint, without saving the default.
        String sdkEndPoint = this.settings.getString(ConfigKey.SDK_END_POINT, true);
        if (TextUtils.isEmpty(sdkEndPoint)) {
            sdkEndPoint = SdkConfig.getSdkEndpoint();
        }
        this.sdkEndPointField.setText(sdkEndPoint);
        this.apiClient.setServerEndpoint(sdkEndPoint);
        this.saveDetailsButton.setOnClickListener(this.clickListener);
        this.saveDevKeyButton.setOnClickListener(this.clickListener);
        this.saveFreewayButton.setOnClickListener(this.clickListener);
        ((TextView) view.findViewById(R.id.authenticate_text)).setOnClickListener(this.clickListener);
        ((DrawerLayout) view.findViewById(R.id.drawer_layout)).setDrawerListener(new DrawerStateListener(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static FreewayLauncherActivity.isActivityResumed flag is read on each resume, and
        // Next is visible only while it is true.
        if (FreewayLauncherActivity.isActivityResumed) {
            this.nextButton.setVisibility(View.VISIBLE);
        } else {
            this.nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies typeface for UI elements.
     */
    private void applyTypefaces(View view) {
        nextButton.setTypeface(FontProvider.mediumTypeface);
        TextView textView1= (TextView) view.findViewById(R.id.freeway_welcome_txt);
        textView1.setTypeface(FontProvider.boldTypeface);
        TextView textView2= (TextView) view.findViewById(R.id.freeway_app_desc);
        textView2.setTypeface(FontProvider.regularTypeface);
    }

    /**
     * Uses the activity captured in onCreateView, so it is meant to be called only after the view
     * is built.
     */
    void showToast(String s) {
        Toast.makeText(this.activity, s, Toast.LENGTH_SHORT).show();
    }

    // Ten taps within the reset window toggle the debug drawer area.
    final void onLogoTap() {
        // Only the first tap of a window posts the reset runnable, 5000 ms ahead. Later taps in
        // the window only add to the count.
        if (!this.unlockScheduled) {
            this.unlockScheduled = true;
            this.handler.postDelayed(new ResetSwitchStateRunnable(this), 5000);
        }
        this.tapCount++;
        // Only the tenth tap toggles. For example, taps 1 to 9 only count, and tap 10 with the
        // flag true stores false, hides the drawer, greys the text and resets tapCount to 0.
        if (this.tapCount == 10) {
            if (this.settings.getBoolean(ConfigKey.DRAWER_AREA_UNLOCKED, true)) {
                this.settings.putBoolean(ConfigKey.DRAWER_AREA_UNLOCKED, false, true);
                this.debugContainer.setVisibility(View.GONE);
                settingsText.setTextColor(getResources().getColor(R.color.grey_text_dark));
            } else {
                this.settings.putBoolean(ConfigKey.DRAWER_AREA_UNLOCKED, true, true);
                this.debugContainer.setVisibility(View.VISIBLE);
                settingsText.setTextColor(getResources().getColor(R.color.white));
            }
            this.tapCount = 0;
            // Clearing this lets the next tap post a fresh runnable. The runnable posted earlier
            // stays queued on the handler.
            this.unlockScheduled = false;
        }
    }
}
