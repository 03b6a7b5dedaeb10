package com.meltario.freeway.android.vpn.ui;

import android.app.Activity;
import android.content.Intent;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.LocationTracker;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.smb.backgroundtask.StatusNotifyManager;
import com.meltario.vpn.base.ActivityLauncher;
import com.meltario.vpn.base.VpnEventListener;
import com.meltario.vpn.state.ActivityFinishCallback;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.state.ResultCode;
import com.meltario.vpn.state.StateListener;
import com.meltario.vpn.state.VpnState;

/**
 * Base of the screens that start the VPN. startVpn asks the VPN library to connect; when the user
 * has not yet agreed to the VPN, the system consent screen is launched through
 * showVpnConfirmDialog and a granted consent starts the VPN again. VPN states are passed to the
 * registered callback.
 */
public abstract class BaseVpnActivity extends BaseActivity implements ActivityLauncher {

    /**
     * Request code of the system VPN consent screen.
     */
    public static final int VPN_REQUEST_CODE = 1005;

    private static final String TAG = "BaseVpnActivity";

    /**
     * Told about the VPN service and the VPN connection state, e.g. by the settings pane.
     */
    public interface VpnActivityCallback {
        /**
         * The VPN service was started: event is the code of the library state
         * ({@link VpnState#getCode()}), status its name, statusCode the result of the last start
         * request.
         */
        void onServiceEvent(int event, String status, String statusCode);

        /**
         * True once the VPN is connected; false when it is down (idle, failed or deleted) or the
         * user turned it off.
         */
        void onVpnStatusChanged(boolean connected);
    }

    /**
     * The location client of the home screen: connected while the activity exists, and given the
     * activity while it is started, so a location settings resolution (request 10002) can be
     * launched from it.
     */
    protected LocationTracker appController = ServiceLocator.get(LocationTracker.class);

    private VpnActivityCallback callback;

    private ResultCode lastStartResult = ResultCode.NONE;

    private final StateListener stateListener = new StateListener() {
        @Override
        public void onStateChanged(VpnState state) {
            Logger.log(TAG, "VPN state: " + state);
            if (callback == null) {
                return;
            }
            // Only settled states are passed on; CONNECTING and DISCONNECTING are not.
            if (state == VpnState.CONNECTED) {
                callback.onVpnStatusChanged(true);
            } else if (state == VpnState.IDLE || state == VpnState.FAILED || state == VpnState.DELETED) {
                callback.onVpnStatusChanged(false);
            }
        }
    };

    /**
     * Called by the VPN service each time it is started. The service exists from here on, which
     * the state listeners need to reach the connection.
     */
    private final VpnEventListener serviceListener = new VpnEventListener() {
        @Override
        public void onStateChanged() {
            RequestCallback.addStateListener(stateListener);
            StatusNotifyManager.getInstance().registerListener();
            if (callback != null) {
                VpnState state = RequestCallback.getConnectionState();
                callback.onServiceEvent(state.getCode(), state.name(), lastStartResult.name());
            }
        }
    };

    /**
     * connectVpn calls this after starting the service or when it refuses the request. The home
     * screen stays open either way; the outcome arrives through the listeners.
     */
    private final ActivityFinishCallback finishCallback = new ActivityFinishCallback() {
        @Override
        public void onFinish() {
            Logger.log(TAG, "VPN start request handled: " + lastStartResult);
        }
    };

    public void setCallback(VpnActivityCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the VPN for the signed-in user; the auth token is the VPN session label.
     */
    public void startVpn() {
        String authToken = preferences.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true);
        lastStartResult = RequestCallback.connectVpn(this, VPN_REQUEST_CODE, authToken, serviceListener,
                finishCallback, this);
        Logger.log(TAG, "startVpn: " + lastStartResult);
        // Registered again here for a service that already runs; it does not call the service
        // listener when the VPN is already up.
        RequestCallback.addStateListener(stateListener);
    }

    /**
     * The VPN switch was flipped: a connected (or connecting) VPN is turned off through the
     * callback, any other state starts the VPN.
     */
    public void refreshStatus() {
        VpnState state = RequestCallback.getConnectionState();
        if (state == VpnState.CONNECTED || state == VpnState.CONNECTING) {
            if (callback != null) {
                callback.onVpnStatusChanged(false);
            } else {
                RequestCallback.disconnectVpn();
            }
        } else {
            startVpn();
        }
    }

    /**
     * The VPN library needs the user's consent first: shown here through
     * {@link #showVpnConfirmDialog(Intent, Activity, int)}.
     */
    @Override
    public void startForResult(Intent intent, Activity activity, int requestCode) {
        showVpnConfirmDialog(intent, activity, requestCode);
    }

    /**
     * Opens the system VPN consent screen; subclasses may ask the user first.
     */
    public void showVpnConfirmDialog(Intent intent, Activity activity, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Consent given: the library no longer asks, so this start reaches the service.
                startVpn();
            } else if (callback != null) {
                callback.onVpnStatusChanged(false);
            }
        }
    }

    /**
     * The state listener is kept by the VPN library for the process's life, so it is handed back.
     */
    @Override
    public void onDestroy() {
        RequestCallback.removeStateListener(stateListener);
        super.onDestroy();
    }

    @Override
    public void onNetworkStateChanged(Intent intent, NetworkStateListener.NetworkStatus status) {
        onNetworkStateChanged(status);
    }

    /**
     * Network changes of the started activity; the default is the base handling.
     */
    protected void onNetworkStateChanged(NetworkStateListener.NetworkStatus status) {
        handleNetworkStatus(status);
    }

    /**
     * Clears the search field of a screen that has one.
     */
    public void clearSearch() {
    }
}
