/*
 * Gives the app's activities a shared lifecycle. onCreate builds three request option sets from
 * the settings, gets an alert helper from the application and registers a local receiver for the
 * finish action; onDestroy unregisters that receiver. Between onStart and onStop the activity
 * observes the SDK manager and the network state listener. Each network status goes through
 * handleNetworkStatus, which compares it with the static networkStatus, shows or dismisses dialog
 * id 508, and then stores the new status. onResume runs the build expiry check unless the setting
 * turns it off.
 */
package com.meltario.freeway.android.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BaseTask;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.LocationFixProvider;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freewaysdk.android.EligibilityListener;
import com.meltario.freewaysdk.android.EligibilityStatus;
import com.meltario.freeway.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * The base class of the activities. It holds the shared services, follows
 * the network state, shows the no connection dialog and checks the build
 * expiry.
 */

public abstract class BaseActivity extends android.support.v4.app.FragmentActivity implements
        NetworkStateListener.NetworkStateObserver, EligibilityListener {

    private final String logTag = "BaseActivity";

    /**
     * The activity lifecycle listener singleton object.
     */
    protected FreewaySDKManager lifecycleListener = ServiceLocator.get(FreewaySDKManager.class);

    /**
     * Fetched from the service locator while the instance is built, like the other service fields,
     * so these services must be registered before any activity is created.
     */
    protected LocationFixProvider connectivityHelper = ServiceLocator
            .get(LocationFixProvider.class);

    protected CatalogManager networkEvents = ServiceLocator
            .get(CatalogManager.class);

    /**
     * The user preference manager singleton object.
     */
    public AppSettings preferences = ServiceLocator
            .get(AppSettings.class);

    /**
     * Request options without caching and without the secure flag.
     */
    protected WebApiCalls.RequestOptions plainRequestHelper;

    /**
     * Request options with the secure flag.
     */
    protected WebApiCalls.RequestOptions secureRequestHelper;

    /**
     * Request options with caching.
     */
    protected WebApiCalls.RequestOptions cachedRequestHelper;

    /**
     * UI thread handler.
     */
    public Handler uiHandler = new Handler();

    protected BaseTask backgroundTasks = ServiceLocator
            .get(BaseTask.class);

    /**
     * The related error handler tool.
     */
    public AlertHelper errorHandler;


    /**
     * The most recently seen network status, shared by all activities.
     */
    protected static NetworkStateListener.NetworkStatus networkStatus = new NetworkStateListener.NetworkStatus(
            NetworkStateListener.ConnectionState.NO_CONNECTION, NetworkStateListener.NetworkStatus.NO_TYPE);

    /**
     * Captured during construction, before onCreate has run.
     */
    public android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Starts false and is never set by this class.
     */
    public boolean initialized = false;

    /**
     * The receiver registered for the finish action.
     */
    private final BroadcastReceiver finishReceiver;

    /**
     * A list of <code>Fragment</code> objects shared by the activities.
     *
     * @see android.support.v4.app.Fragment
     */
    public static List<Fragment> fragments = new ArrayList<Fragment>();

    public BaseActivity() {
        super();
        // The receiver is made in the constructor so the final field exists before onCreate
        // registers it, and onDestroy unregisters the same instance.
        this.finishReceiver = new FinishBroadcastReceiver(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registers the Crashlytics and Crashlytics NDK kits with Fabric each time any subclass is
        // created.
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics(), new com.crashlytics.android.ndk.CrashlyticsNdk());

        // The two booleans are the caching and secure flags, in that order: the plain set has
        // neither, the cached set has the first and the secure set has the second.
        plainRequestHelper = new WebApiCalls.RequestOptions(
                preferences, false, false);

        cachedRequestHelper = new WebApiCalls.RequestOptions(
                preferences, true, false);

        secureRequestHelper = new WebApiCalls.RequestOptions(
                preferences, false, true);

        // handleNetworkStatus and onConnectionLost use this helper from onStart on, so it has to
        // be set here in onCreate.
        this.errorHandler = SponsoredDataApplication.getInstance().createSession(this);
        final IntentFilter filter = new IntentFilter("com.meltario.freeway.android.action.finish.self_freeway_2.0");

        // LocalBroadcastManager delivers only within this process. Each activity between onCreate
        // and onDestroy holds its own receiver, so one broadcast of this action reaches all of
        // them.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver, filter);
    }

    /**
     * Compares the current time with a fixed cutoff. Past it, the method shows a dialog whose OK
     * button uses ExitDialogClickListener; before it, the method only logs. Because onResume calls
     * it, the dialog can appear again each time the activity returns to the foreground.
     */
    private void checkBuildExpiry() {

        // Deprecated Date constructor: year 114 and month 6 are 31 July 2014
        Date buildExpiry = new Date(114, 6, 31);
        if (new Date().after(buildExpiry)) {
            Logger.log(logTag, "InValid Build");
            new AlertDialog.Builder(this).setPositiveButton("OK", new ExitDialogClickListener(this))
                    .setTitle("Build Expired")
                    .setMessage("This Build has expired. Contact support@mail.example for an updated build")
                    .show();
        } else {
            Logger.log(logTag, "Valid Build");
        }

    }

    private void prepareResume() {
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(logTag, "OnStart: Starts");

        this.lifecycleListener.addStatusObserver(this);
        SponsoredDataApplication.setCurrentActivity(this);
        // The current state is handled before the observer is added, so the static status is fresh
        // before the first change event is compared with it.
        this.handleNetworkStatus(NetworkStateListener.getCurrentState(this));
        NetworkStateListener.addObserver(this);
        Logger.log(logTag, "OnStart: Ends");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // While stopped, the activity receives no network changes; the next onStart reads the
        // current state again.
        NetworkStateListener.removeObserver(this);
        this.lifecycleListener.removeStatusObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.prepareResume();
        // An absent setting counts as true, so the check runs by default.
        if(this.preferences.getBoolean(AppSettings.ConfigKey.ENABLE_BUILD_EXPIRY, true))
        this.checkBuildExpiry();
    }


    /**
     * Returns true whenever some view has focus and a hide was requested, whether or not the
     * keyboard was actually showing.
     */
    public boolean hideKeyboard() {
        final InputMethodManager inputMM =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        final View activeLayout = this.getCurrentFocus();
        final boolean hidden;

        if (null != activeLayout) {
            inputMM.hideSoftInputFromWindow(activeLayout.getWindowToken(), 0);
            hidden = true;
        } else {
            hidden = false;
        }
        return hidden;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that no view consumes end up here. The return tells Android the event was
        // handled exactly when a focused view existed.
        return this.hideKeyboard();
    }

    /**
     * @return the UI handler of this activity
     */
    public Handler getUiHandler() {
        return this.uiHandler;
    }

    @Override
    public void onNetworkStateChanged(Intent intent,
                                      NetworkStateListener.NetworkStatus status) {
        this.handleNetworkStatus(status);
    }

    /**
     * A state with no case only logs and still updates networkStatus below.
     */
    @SuppressWarnings("incomplete-switch")
    protected void handleNetworkStatus(NetworkStateListener.NetworkStatus status) {
        Logger.log(logTag, "***** STARTS *****");
        Logger.log(logTag, "sNetworkStatus : " + networkStatus.getState()
                + " Type: " + networkStatus.getType());
        Logger.log(logTag, "New NetworkStatus : " + status.getState()
                + " Type: " + status.getType());
        switch (status.getState()) {
            case CONNECTED:
                Logger.log(logTag, "Case: Connected");
                // Example: the previous status is CONNECTED on one type and the new one is
                // CONNECTED on another type, so the types differ and dialog 508 is dismissed. A
                // previous NO_CONNECTION also leads to the dismissal. Only the same state with the
                // same type does nothing.
                if (networkStatus.getState() != NetworkStateListener.ConnectionState.CONNECTED
                        || networkStatus.getType() != status.getType()) {
                    this.onConnectionLost();
                } else {
                    Logger.log(logTag, "Case: Connected : Nothing to do.");
                }
                break;
            case NOT_CONNECTED:
            case NO_CONNECTION: {
                Logger.log(logTag,
                        "Case : Not Connected || No Connection || Roaming.");
                // The alert shows only when the status changes from a state outside these three,
                // for example from CONNECTED or CONNECTING to NO_CONNECTION. A change from
                // NOT_CONNECTED to NO_CONNECTION shows nothing. Because the static value starts as
                // NO_CONNECTION, the first disconnected status after the process starts shows no
                // alert.
                if (networkStatus.getState() != NetworkStateListener.ConnectionState.NOT_CONNECTED
                        && networkStatus.getState() != NetworkStateListener.ConnectionState.NO_CONNECTION
                        && networkStatus.getState() != NetworkStateListener.ConnectionState.ROAMING) {
                    Logger.log(logTag, "Total Connectivity Lost");
                    this.errorHandler.showAlert(getResources().
                                    getString(R.string.dialog_no_internet_connection_heading),
                            this.getResources()
                                    .getString(R.string.dialog_no_internet_connection_message),
                            508);
                }
            }
            break;
            case CONNECTING:
                Logger.log(logTag, "Case : Connection");
                break;
            case ROAMING:
                Logger.log(logTag, "Case : Roaming");
                break;
        }
        // Stored only after the switch so that the comparisons above see the previous value. The
        // field is static, so the next activity compares against the last status any activity saw.
        networkStatus = status;
        Logger.log(logTag, "Updated sNetworkStatus : "
                + networkStatus.getState());
        Logger.log(logTag, "***** ENDS *****");
    }

    /**
     * <p>
     * Called when a connection is (re)established; clears the no connection
     * dialog.
     */
    protected void onConnectionLost() {
        // 508 is the id that handleNetworkStatus passes to showAlert for the no connection dialog.
        this.errorHandler.dismissDialog(508);

    }

    @Override
    public void onEligibilityChanged(EligibilityStatus result) {
        Log.e("TAG", " BaseActivity onStatusChange callback is called satatus result: " + result);
    }

}
