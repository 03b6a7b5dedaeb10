/*
 * Wraps a Play services GoogleApiClient for fused location. It keeps connected and connecting
 * flags, requests high-accuracy updates once connected, and caches the newest location. Every
 * connection or settings change is posted as a message whose what is a LocationState ordinal on a
 * main-looper Handler. LocationEventDispatcher turns that message back into listener callbacks.
 * Callers must call connect() before updates or getLastLocation can produce anything, and must
 * call setActivity for LocationSettingsCallback to launch a settings resolution dialog.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.core.lib.service.ServiceLocator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import java.util.ArrayList;
import java.util.List;

public class LocationTracker
        implements ServiceLocator.ServiceModule, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static enum LocationState { SETTING_ENABLED, SETTING_DISABLED, SETTING_NOT_AVAILABLE,
        LOCATION_NOT_AVAILABLE, LOCATION_DISCONNECTED, LOCATION_SUSPENDED, LOCATION_CONNECTING,
        LOCATION_CONNECTION_FAILED, LOCATION_CONNECTED }


    private final long updateIntervalMs = 60 * 1000;
    /**
     * The fastest interval is half the 60,000 ms request interval, i.e. 30,000 ms, so updates
     * arriving from other requesters are accepted at most every 30 seconds.
     */
    private final long fastestIntervalMs = updateIntervalMs / 2;

    /**
     * This is the lookup table LocationEventDispatcher uses to turn Message.what back into a
     * state. It is filled from values(), so its order always matches ordinal().
     */
    LocationState[] states = LocationState.values();
    private final Context context;


    private GoogleApiClient apiClient;
    boolean connected;
    private boolean connecting;
    private Location lastLocation;

    final List<LocationStateListener> listeners;

    Activity activity;


    private LocationRequest locationRequest;

    /**
     * Set by LocationSettingsCallback when it launches a resolution dialog. While true, no further
     * dialog is launched until resetResolutionPending clears it.
     */
    boolean resolutionPending;


    /**
     * The main looper makes LocationEventDispatcher run on the UI thread, even when Play services
     * callbacks arrive elsewhere.
     */
    Handler handler = new Handler(Looper.getMainLooper(), new LocationEventDispatcher(this));



    private ResultCallback<LocationSettingsResult>
            settingsResultCallback = new LocationSettingsCallback(this);



    public LocationTracker(Context context) {
        this.context = context;
        listeners = new ArrayList<>();
        if (apiClient == null) {
            // This object is registered for both connection callbacks and failures, so
            // onConnected, onConnectionSuspended and onConnectionFailed keep the two flags in
            // step.
            apiClient = new GoogleApiClient.Builder(this.context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }


    @Override
    public void initialize() {

    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connected = false;
        connecting = false;
        sendStateMessage(handler, LocationState.LOCATION_CONNECTION_FAILED, connectionResult);
    }



    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
        connecting = false;
        // Updates are requested only after the connection is up, because the fused API needs a
        // connected client.
        requestLocationUpdates();
        sendStateMessage(handler, LocationState.LOCATION_CONNECTED, null);
    }



    @Override
    public void onConnectionSuspended(int cause) {
        connected = false;
        connecting = false;
        sendStateMessage(handler, LocationState.LOCATION_SUSPENDED, null);
    }



    public void connect() {
        // The connecting flag stops a second connect() from starting another attempt, and a second
        // LOCATION_CONNECTING message, while the first is still pending.
        if (apiClient != null && !connected && !connecting) {
            apiClient.connect();
            connecting = true;
            sendStateMessage(handler, LocationState.LOCATION_CONNECTING, null);
        }
    }


    public void disconnect() {
        if (apiClient != null && connected) {
            removeLocationUpdates();
            apiClient.disconnect();
            connected = false;
            sendStateMessage(handler, LocationState.LOCATION_DISCONNECTED, null);
        }
        // connecting is cleared on every path, even when not connected, so an interrupted attempt
        // does not block a later connect().
        connecting = false;
    }



    public Location getLastLocation() {
        // After the first non-null value, the cache is returned without asking the API again. From
        // then on it is refreshed only by onLocationChanged. While disconnected with no cache, the
        // result is null.
        if (lastLocation == null) {
            if (apiClient != null && connected) {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
        }
        return lastLocation;
    }


    private LocationRequest getLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(updateIntervalMs);
            locationRequest.setFastestInterval(fastestIntervalMs);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return locationRequest;
    }


    public void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(getLocationRequest())
                .setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build())
                .setResultCallback(settingsResultCallback);
    }


    private void requestLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, getLocationRequest(), this);
    }

    private void removeLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    public void clearActivity(Activity activity) {
        this.activity = null;
    }


    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }


    final void sendStateMessage(Handler handler, LocationState state, Object data) {
        // The message is always built from this tracker's own handler field, whatever Handler is
        // passed in. The optional data, such as the ConnectionResult on failure, travels in
        // message.obj.
        if (this.handler != null) {
            Message message = this.handler.obtainMessage(state.ordinal());
            message.obj = data;
            message.sendToTarget();
        }
    }


    public void resetResolutionPending() {
        resolutionPending = false;
    }

    public interface LocationStateListener {
        void onSettingsEnabled();
        void onSettingsDisabled();
        void onSettingsUnavailable();
        void onLocationConnecting();
        void onLocationConnected();
        void onLocationDisconnected();
        void onLocationSuspended();
    }
}
