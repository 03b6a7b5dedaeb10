/*
 * Runs the home screen. It wires the flyout container, the settings and category fragments, the
 * search field and the category dropdown to shared click, text and item listeners. On creation it
 * connects the app controller, warns when roaming, records launch and first-visit events, and may
 * show a bonus alert and a usage-access prompt. Back presses, left-pane changes and category picks
 * each reset or forward the search query to the category fragment. onStart and onStop pair
 * observer registration and app-controller attachment, and onCreate's connect is paired with
 * onDestroy's disconnect.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.core.lib.util.NetworkStateChecker;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BranchCreditManager;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.PackageMonitor;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.adapters.CategoryListAdapter;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.freeway.android.events.EventEnums;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.ui.everything.FlyoutContainerLayout;
import com.meltario.freeway.android.ui.fragments.CategoryListFragment;
import com.meltario.freeway.android.ui.fragments.PhoneSettingsFragment;
import com.meltario.freeway.android.util.AppInitializer;
import com.meltario.freeway.android.vpn.ui.BaseVpnActivity;
import com.meltario.smb.backgroundtask.OfferNotificationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The home screen for the freeway app that shows the category list, settings fragment and
 * other valuable data.
 */
public class FreewayCategoryActivity extends BaseVpnActivity implements FlyoutContainerLayout.FlyoutListener, Observer {
    /**
     * The right menu button to show the settings fragment.
     */
    private ImageView rightButton;

    /**
     * The search icon.
     */
    ImageView searchButton;

    /**
     * The app frame that is used to open the left flyout and the right flyout menu.
     */
    FlyoutContainerLayout flyoutContainer;

    /**
     * The category fragment.
     */
    CategoryListFragment categoryFragment;

    /**
     * The search field EditText.
     */
    EditText searchField;

    /**
     * The view alpha that will be placed while the settings fragment is appearing.
     */
    View overlayFader;

    /**
     * Shown or hidden only through setShadowVisible.
     */
    private View shadowView;
    /**
     * Cleared, along with hiding the fader, when closeFlyoutIfOpen closes the right pane.
     */
    boolean rightPaneOpen;
    /**
     * Last left-pane state seen by onLeftPaneStateChanged, used to ignore repeated reports of the
     * same state.
     */
    boolean leftPaneOpen;

    /**
     * Whether the category dropdown menu is set up.
     */
    private boolean dropdownEnabled;

    /**
     * Assigned only in setupCategoryDropdown, so it is null unless the dropdown was set up; it
     * shows either the view-all text or the picked category name.
     */
    private TextView viewAllLabel;
    private TextView categoryLabel;
    private LinearLayout dropdownAnchor;
    /**
     * Starts a session and claims credits each time the screen starts.
     */
    private BranchCreditManager sessionManager;

    /**
     * Popup listing the categories, anchored under dropdownAnchor and fed by categoryAdapter.
     */
    ListPopupWindow categoryDropdown;
    /**
     * Tracks which dropdown row is selected; position 0 is the view-all row.
     */
    private CategoryListAdapter categoryAdapter;

    /**
     * The preferences fragment that holds all the app preferences.
     */
    private PhoneSettingsFragment settingsFragment;

    /**
     * The search query for selected category. Will be blank if view all is selected.
     */
    private String selectedCategoryQuery = "";

    /**
     * Observed only between onStart and onStop.
     */
    private PackageMonitor accountState = ServiceLocator.get(PackageMonitor.class);

    private boolean needsRefresh;
    /**
     * The shared listeners receive this activity so they can call back into it; clickListener
     * serves the right, search, invite and fader views and the dropdown anchor.
     */
    private AdapterView.OnItemClickListener dropdownItemListener = new CategoryItemClickListener(this);
    private final View.OnClickListener clickListener = new CategoryClickListener(this);
    /**
     * Created on first use by startConnectionMonitor and reused after that.
     */
    private PermissionDialogHelper connectionMonitor;
    /**
     * Holds the dialog last built by showVpnConfirmDialog; each call replaces it.
     */
    Dialog vpnConfirmDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_freewaycategory);

        flyoutContainer = (FlyoutContainerLayout) findViewById(R.id.flyout_container_layout);
        settingsFragment = (PhoneSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
        searchField = (EditText) findViewById(R.id.et_search);

        rightButton = (ImageView) findViewById(R.id.btn_right);
        ImageView inviteFriendIcon = (ImageView) findViewById(R.id.invite_friend_icon);
        shadowView = findViewById(R.id.shadow_view);

        overlayFader = findViewById(R.id.fader);
        // The fader starts hidden; closeFlyoutIfOpen hides it again when the right pane closes.
        overlayFader.setVisibility(View.GONE);
        searchButton = (ImageView) findViewById(R.id.btn_search);

        rightButton.setOnClickListener(clickListener);
        overlayFader.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        inviteFriendIcon.setOnClickListener(clickListener);

        // The dropdown views and popup exist only when this flag is set; otherwise viewAllLabel,
        // categoryDropdown and categoryAdapter stay null.
        if (dropdownEnabled) {
            setupCategoryDropdown();
        }

        categoryFragment = (CategoryListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_category_grid);
        sessionManager = ServiceLocator.get(BranchCreditManager.class);

        searchField.addTextChangedListener(new CategorySearchWatcher(this));

        // The controller is reset, asked to check location settings and connected once per
        // creation; onDestroy disconnects it.
        appController.resetResolutionPending();
        appController.checkLocationSettings();
        appController.connect();

        // A null result skips the roaming check.
        NetworkInfo networkInfo = NetworkStateChecker.getNetworkInfo(FreewayCategoryActivity.this);
        if (networkInfo != null){
            if (networkInfo.isRoaming()){
                showRoamingToast();
            }
        }

        // Initialization, the launch event, the first-visit event and the bonus alert run in that
        // order; the usage-access prompt runs only where usage stats are supported.
        AppInitializer.initialize();
        sendLaunchEvent();
        showFirstTimeHome();
        showNewUserBonus();
        if (Utils.isUsageStatsSupported()) {
            startConnectionMonitor();
        }
    }

    /**
     * Binds the header labels and the anchor row, then builds a popup as wide as the
     * category_dropdown_item_width dimension, whose rows come from InputValidator's category list.
     */
    private void setupCategoryDropdown() {
        viewAllLabel = (TextView) findViewById(R.id.tv_viewalloffers);
        viewAllLabel.setTypeface(FontProvider.textTypeface);
        categoryLabel = (TextView) findViewById(R.id.tv_category);
        categoryLabel.setTypeface(FontProvider.categoryTypeface);
        dropdownAnchor = (LinearLayout) findViewById(R.id.ll_category);
        dropdownAnchor.setOnClickListener(clickListener);
        categoryDropdown = new ListPopupWindow(this);
        categoryDropdown.setWidth((int) getResources().getDimension(R.dimen.category_dropdown_item_width));
        categoryDropdown.setAnchorView(dropdownAnchor);

        categoryAdapter = new CategoryListAdapter(this.getApplicationContext(), InputValidator.getCategories());
        categoryDropdown.setAdapter(categoryAdapter);
        categoryDropdown.setOnItemClickListener(dropdownItemListener);
    }

    private void sendLaunchEvent() {
        // The event is skipped when the intent carries from_launcher set to true;
        // FreewayLauncherActivity.checkBuildExpiry tracks the same FREEWAY_LAUNCH event type.
        if (this.getIntent()!= null && !this.getIntent().getBooleanExtra("from_launcher", false)) {
            EventTracker eventTracker = ServiceLocator.get(EventTracker.class);
            Map<String, Object> attributes = new HashMap<>();
            // A missing advertising id or an empty device id is sent as an empty string, so both
            // keys are always present.
            attributes.put(EventTracker.EventKey.advertiserId.toString(), Utils.getCachedAdvertisingId() != null ? Utils.getCachedAdvertisingId() : "");
            String imei = Utils.getDeviceId(getApplicationContext());
            attributes.put(EventTracker.EventKey.imei.toString(), TextUtils.isEmpty(imei) ? "" : imei);
            eventTracker.trackEvent(EventTracker.EventType.FREEWAY_LAUNCH, attributes, EventEnums.Destination.Freeway);
        }
    }

    private void showFirstTimeHome() {
        // The flag defaults to true, so the first visit fires the event. It is written false
        // before tracking, so later visits skip it.
        if (preferences.getBoolean(AppSettings.ConfigKey.IS_FIRST_TIME_ON_HOME_SCREEN, true)) {
            preferences.putBoolean(AppSettings.ConfigKey.IS_FIRST_TIME_ON_HOME_SCREEN, false, true);

            EventTracker eventTracker = ServiceLocator.get(EventTracker.class);
            eventTracker.track(EventTracker.EventType.SHOW_HOME_SCREEN_FIRST_TIME);
        }
    }

    private void showNewUserBonus() {
        // The alert appears on every creation while the stored message is non-empty, since this
        // method never clears it; 525 is passed to errorHandler unchanged.
        String message = preferences.getString(AppSettings.ConfigKey.MESSAGE_FOR_NEW_REGISTERED_USER_BONUS, true);
        if (!TextUtils.isEmpty(message)) {
            errorHandler.showAlert(getString(R.string.dialog_fisrt_time_register_bonus_message_title),
                    message, 525,
                    new BonusMessageClickListener(this));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // needsRefresh is reset on every start.
        needsRefresh = false;
        // Each start lays out the flyout again and has the settings fragment refresh its sign-in
        // state.
        flyoutContainer.requestLayout();
        settingsFragment.refreshSignInState();

        // Registered here and removed in onStop, so observer callbacks arrive only while the
        // screen is started.
        accountState.addObserver(this);
        appController.setActivity(this);
        OfferNotificationManager manager = ServiceLocator.get(OfferNotificationManager.class);
        // New-offer notifications are cleared whenever the home screen starts; then a session is
        // started and credits are claimed.
        manager.clearNewOffers();
        sessionManager.startSession(this);
        sessionManager.claimCredits();
    }

    @Override
    public void onStop() {
        // The observer is removed and the flyout notified before super.onStop, while clearActivity
        // runs after it.
        accountState.deleteObserver(this);
        flyoutContainer.onHostStopped(this);
        super.onStop();
        appController.clearActivity(this);
    }

    /**
     * Position 0 means view all: the label shows view_all_text and the query is empty. For any
     * other position, say 2, both the label and the query become categories.get(2).getName(). A
     * null or empty category list falls back to view all whatever the position. The position must
     * be below the list size, and the adapter is redrawn in both branches.
     */
    void selectCategory(int position) {
        List<CatalogWebDataModel.ContentCategory> categories = InputValidator.getCategories();
        if (categories != null && categories.size() > 0) {
            viewAllLabel.setText(position == 0 ? getResources().getString(R.string.view_all_text) :
                    categories.get(position).getName());
            selectedCategoryQuery = position == 0 ? "" : categories.get(position).getName();
            categoryFragment.setSearchQuery(selectedCategoryQuery);
            categoryAdapter.setSelectedPosition(position);
        } else {
            viewAllLabel.setText(getResources().getString(R.string.view_all_text));
            selectedCategoryQuery = "";
            categoryFragment.setSearchQuery(selectedCategoryQuery);
            categoryAdapter.setSelectedPosition(0);
        }
        categoryAdapter.notifyDataSetChanged();
    }

    final void scheduleSearchReset() {
        hideKeyboard();
        // A Handler created this way binds to the calling thread's looper, so SearchResetTask runs
        // there about 100 ms after the keyboard is hidden.
        new Handler().postDelayed(new SearchResetTask(this), 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        appController.disconnect();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search: it restores the search icon, hides the field, and
        // clears both the fragment filter and the typed text.
        if (searchField.getVisibility() == View.VISIBLE) {
            searchButton.setImageResource(R.drawable.search_icon);
            searchField.setVisibility(View.GONE);
            categoryFragment.setFilterText("");
            searchField.setText("");
        } else {
            // Next it closes any open flyout pane; only when no pane was open does it set the
            // notification dialog flag and finish.
            if (!closeFlyoutIfOpen()) {
                Utils.DialogFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(true);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // After a successful 1004 result, the sign-in state is refreshed only if an auth token
            // is now stored.
            case 1004:
                if (resultCode == Activity.RESULT_OK) {
                    String token = preferences.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true);

                    if (!TextUtils.isEmpty(token)) {
                        settingsFragment.refreshSignInState();
                    }
                }
                break;
            // A 10002 result of any kind clears the controller's pending resolution.
            case 10002:

                appController.resetResolutionPending();

                break;
            default:

                break;
        }

    /* Pass on the activity result to the fragment for handling */
        if (requestCode != 64206 && categoryFragment != null) {
            // Every result except code 64206, including the two handled above, is also forwarded
            // to the category fragment when it exists.
            categoryFragment.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Closes a right or left panel if it is currently open.
     *
     * @return True if a left or right panel has been closed.
     */
    public boolean closeFlyoutIfOpen() {
        // Calling movePane with the open pane's side closes that pane; closing the right pane also
        // clears rightPaneOpen and hides the fader. Returns false when the container is missing or
        // neither pane is open, which lets onBackPressed fall through to finishing.
        if (flyoutContainer != null) {
            FlyoutContainerLayout.FlyoutState state = flyoutContainer.getFlyoutState();
            if (state == FlyoutContainerLayout.FlyoutState.LEFT_PANE_OPENED) {
                flyoutContainer.movePane(FlyoutContainerLayout.FlyoutMove.MOVE_LEFT_PANE);
                return true;
            } else if (state == FlyoutContainerLayout.FlyoutState.RIGHT_PANE_OPENED) {
                rightPaneOpen = false;
                overlayFader.setVisibility(View.GONE);
                flyoutContainer.movePane(FlyoutContainerLayout.FlyoutMove.MOVE_RIGHT_PANE);
                return true;
            }
        }

        return false;
    }

    @Override
    public void update(Observable observable, Object o) {
    }

    @Override
    public void onFlyoutStateChanged(FlyoutContainerLayout.FlyoutState state) {
        // The keyboard is hidden for every state other than a fully opened left or right pane.
        if (state != FlyoutContainerLayout.FlyoutState.LEFT_PANE_OPENED &&
                state != FlyoutContainerLayout.FlyoutState.RIGHT_PANE_OPENED) {
            hideKeyboard();
        }
    }

    @Override
    public void onFlyoutReset() {

    }

    /* Shows a dialog asking the user to confirm the VPN connection */
    @Override
    public void showVpnConfirmDialog(final Intent intent, final Activity activity, final int requestCode) {
        // A new non-cancelable dialog is built on each call, with a transparent window background
        // so only the layout's own views show. It can be left only through its two buttons, and
        // the confirm listener receives the given activity and intent.
        vpnConfirmDialog = new Dialog(activity);
        vpnConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        vpnConfirmDialog.setContentView(R.layout.dialog_confirm_vpn_connect);
        vpnConfirmDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        vpnConfirmDialog.setCancelable(false);
        vpnConfirmDialog.setCanceledOnTouchOutside(false);

        TextView VPNConnectHeading = (TextView) vpnConfirmDialog.findViewById(R.id.tv_vpn_connect_header);
        TextView VpnConnectMessage = (TextView) vpnConfirmDialog.findViewById(R.id.tv_connect_vpn_message);
        Button honorButton = (Button) vpnConfirmDialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) vpnConfirmDialog.findViewById(R.id.btn_cancel);
        VPNConnectHeading.setTypeface(FontProvider.textTypeface);
        VpnConnectMessage.setTypeface(FontProvider.textTypeface);
        honorButton.setTypeface(FontProvider.buttonTypeface);
        cancelButton.setTypeface(FontProvider.buttonTypeface);
        honorButton.setOnClickListener(new VpnConfirmClickListener(this, activity, intent));
        cancelButton.setOnClickListener(new VpnCancelClickListener(this));
        vpnConfirmDialog.show();
    }

    @Override
    protected void onNetworkStateChanged(NetworkStateListener.NetworkStatus state) {
        // Roaming shows the toast and does not reach the base class; every other state goes to
        // super.
        if (state.getState() == NetworkStateListener.ConnectionState.ROAMING)
        {
            showRoamingToast();
        }
        else
        {
            super.onNetworkStateChanged(state);
        }
    }

    private void showRoamingToast() {
        // Inflated without a parent, then shown as a long toast stretched across the screen width.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.roaming_custom_toast, null, false);
        Toast roamingToast = new Toast(FreewayCategoryActivity.this);
        roamingToast.setDuration(Toast.LENGTH_LONG);
        roamingToast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
        roamingToast.setView(toastView);
        roamingToast.show();
    }

    /**
     * Clears the search field.
     */
    @Override
    public void clearSearch() {
        searchField.setText("");
    }

    @Override
    public void setShadowVisible(boolean isItEnabled){
        if (isItEnabled){
            shadowView.setVisibility(View.VISIBLE);
        }else {
            shadowView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLeftPaneStateChanged(boolean isOpen) {
        // Acts only on a real change, so repeated reports of the same state do nothing. On
        // opening, a visible search is reset after a short delay. If the dropdown is set up with a
        // category other than view all, the label, fragment query, popup selection and adapter all
        // go back to position 0.
        if (searchField != null && leftPaneOpen != isOpen) {
            leftPaneOpen = isOpen;

            if (leftPaneOpen) {
                if (searchField.getVisibility() == View.VISIBLE) {
                    scheduleSearchReset();
                }

                if (dropdownEnabled && categoryAdapter.getSelectedPosition() != 0) {
                    viewAllLabel.setText(getResources().getString(R.string.view_all_text));
                    categoryFragment.setSearchQuery("");
                    categoryDropdown.setSelection(0);
                    categoryAdapter.setSelectedPosition(0);
                    categoryAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void setRefreshEnabled(boolean isClosing){
        // Forwarded to the category fragment when it exists, otherwise ignored.
        if (categoryFragment != null){
            categoryFragment.forwardRefreshEnabled(isClosing);
        }
    }

    public void startConnectionMonitor(){
        // The helper is made once and reused; the dialog is shown on each call while usage access
        // is denied.
        if (connectionMonitor == null){
            connectionMonitor = new PermissionDialogHelper(this);
        }
        if (Utils.isUsageAccessDenied()){
            connectionMonitor.showDialog();
        }
    }
}
