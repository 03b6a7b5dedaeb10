/*
 * Turns the state messages that LocationTracker posts on its main-looper Handler back into
 * LocationStateListener callbacks. LocationTracker.sendStateMessage puts the ordinal of a
 * LocationState into Message.what, and this callback maps it back through the tracker's states
 * array. It then calls the matching method on every registered listener. Because the dispatch runs
 * on the main looper, listeners are called on the UI thread whatever thread the Google API
 * callback arrived on.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;

class LocationEventDispatcher implements Handler.Callback {

    final LocationTracker tracker;

    LocationEventDispatcher(LocationTracker tracker) {
        this.tracker = tracker;
    }



    @Override
    public boolean handleMessage(Message message) {
        // what is a LocationState ordinal, and states is LocationState.values(), so the index
        // always maps back to the state that was sent. LOCATION_NOT_AVAILABLE and
        // LOCATION_CONNECTION_FAILED have no case here, so those messages reach no listener.
        switch (tracker.states[message.what]) {
            case SETTING_ENABLED:
                // A null or empty list skips the loop, so a message that arrives before any
                // listener is registered is simply dropped.
                if (tracker.listeners != null && !tracker.listeners.isEmpty()) {
                    for (LocationTracker.LocationStateListener listener : tracker.listeners) {
                        listener.onSettingsEnabled();
                    }
                }
                break;
            case SETTING_DISABLED:
                if (tracker.listeners != null && !tracker.listeners.isEmpty()) {
                    for (LocationTracker.LocationStateListener listener : tracker.listeners) {
                        listener.onSettingsDisabled();
                    }
                }
                break;
            case SETTING_NOT_AVAILABLE:
                if (tracker.listeners != null && !tracker.listeners.isEmpty()) {
                    for (LocationTracker.LocationStateListener listener : tracker.listeners) {
                        listener.onSettingsUnavailable();
                    }
                }
                break;
            case LOCATION_CONNECTING:
                if (tracker.listeners != null && !tracker.listeners.isEmpty()) {
                    for (LocationTracker.LocationStateListener listener : tracker.listeners) {
                        listener.onLocationConnecting();
                    }
                }
                break;
            case LOCATION_CONNECTED:
                if (tracker.listeners != null && !tracker.listeners.isEmpty()) {
                    for (LocationTracker.LocationStateListener listener : tracker.listeners) {
                        listener.onLocationConnected();
                    }
                }
                break;
            case LOCATION_DISCONNECTED:
                if (tracker.listeners != null && !tracker.listeners.isEmpty()) {
                    for (LocationTracker.LocationStateListener listener : tracker.listeners) {
                        listener.onLocationDisconnected();
                    }
                }
                break;
            case LOCATION_SUSPENDED:
                if (tracker.listeners != null && !tracker.listeners.isEmpty()) {
                    for (LocationTracker.LocationStateListener listener : tracker.listeners) {
                        listener.onLocationSuspended();
                    }
                }
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well; for the plain Handler
        // built in LocationTracker that does nothing more.
        return false;
    }
}
