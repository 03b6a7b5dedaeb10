package com.meltario.freeway.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connectivity receiver with a process-wide list of observers. The application registers one
 * instance for ConnectivityManager.CONNECTIVITY_ACTION; on each broadcast a NetworkStateNotifier
 * is posted to the main thread, which reads the current state and tells every observer.
 */
public class NetworkStateListener extends BroadcastReceiver {

    /** State of the active network connection. */
    public enum ConnectionState {
        CONNECTED,
        NOT_CONNECTED,
        NO_CONNECTION,
        CONNECTING,
        ROAMING
    }

    /** A connection state with the ConnectivityManager type of the network (NO_TYPE when none). */
    public static class NetworkStatus {

        /** Type used when there is no network at all. */
        public static final int NO_TYPE = -4;

        private final ConnectionState state;
        private final int type;

        public NetworkStatus(ConnectionState state, int type) {
            this.state = state;
            this.type = type;
        }

        public ConnectionState getState() {
            return state;
        }

        public int getType() {
            return type;
        }
    }

    public interface NetworkStateObserver {
        void onNetworkStateChanged(Intent intent, NetworkStatus state);
    }

    /** One connectivity broadcast; networkInfo is its Intent. */
    public static class NetworkStateEvent {
        public final Intent networkInfo;

        public NetworkStateEvent(Intent networkInfo) {
            this.networkInfo = networkInfo;
        }
    }

    /** Observers told on the main thread; adding or removing during a notification is safe. */
    public static final List<NetworkStateObserver> observers = new CopyOnWriteArrayList<NetworkStateObserver>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Adds observer once; adding it again has no effect. */
    public static void addObserver(NetworkStateObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static void removeObserver(NetworkStateObserver observer) {
        observers.remove(observer);
    }

    /**
     * The state of the active network: none gives NO_CONNECTION (type NO_TYPE); connected and
     * roaming gives ROAMING, connected otherwise CONNECTED; connecting gives CONNECTING; any other
     * gives NOT_CONNECTED.
     */
    @SuppressWarnings("deprecation")
    public static NetworkStatus getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null) {
            return new NetworkStatus(ConnectionState.NO_CONNECTION, NetworkStatus.NO_TYPE);
        }
        ConnectionState state;
        if (info.isConnected()) {
            state = info.isRoaming() ? ConnectionState.ROAMING : ConnectionState.CONNECTED;
        } else if (info.isConnectedOrConnecting()) {
            state = ConnectionState.CONNECTING;
        } else {
            state = ConnectionState.NOT_CONNECTED;
        }
        return new NetworkStatus(state, info.getType());
    }

    /** Same as {@link #getNetworkState(Context)}. */
    public static NetworkStatus getCurrentState(Context context) {
        return getNetworkState(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            mainHandler.post(new NetworkStateNotifier(new NetworkStateEvent(intent)));
        }
    }
}
