/*
 * Watches connectivity broadcasts and tells NetworkListener instances the resulting connection
 * state. initialize registers the receiver for CONNECTIVITY_ACTION. Each broadcast or
 * requestRefresh cancels any pending dispatch and schedules a DispatchTask three seconds later on
 * one background thread, so a burst of broadcasts yields one notification. That task posts a
 * NetworkChangeDispatcher to the main looper, which calls getCurrentConnection and notifies the
 * static listener list.
 */
package com.meltario.freewaysdk.android.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.core.lib.app.ContextProvider;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.IoUtils;
import com.meltario.freeway.android.CarrierInfo;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NetworkStateManager extends BroadcastReceiver implements ServiceLocator.ServiceModule {
    /**
     * Static, so every instance adds to and removes from the same list; addListener skips a
     * listener already present by equals.
     */
    static List<NetworkStateManager.NetworkListener> listeners = new ArrayList();
    private final ScheduledExecutorService dispatcher = Executors.newSingleThreadScheduledExecutor();
    private static final String logTag;
    private ScheduledFuture<?> pendingDispatch;
    /**
     * Static and sticky: a value set by requestRefresh applies to every later status, including
     * ones triggered by ordinary broadcasts, until the next requestRefresh.
     */
    private static boolean forceRefresh;
    private ConfigStore store;

    public NetworkStateManager() {
    }

    /**
     * Returns null for a null context. Type 0 is ConnectivityManager.TYPE_MOBILE; when CarrierInfo
     * reports a carrier other than NONE, a connected status is given type 0 whatever the actual
     * network, which also makes ConnectionStatus collect cell codes. The connecting and
     * no-connection results carry type -4.
     */
    public ConnectionStatus getCurrentConnection(Context context) {
        if (context == null) {
            return null;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            NetworkStateManager.ConnectivityState connectivityState;
            if (networkInfo != null && networkInfo.isAvailable()) {
                if (networkInfo.isConnected()) {
                    Logger.log(logTag, "");
                    // CONNECTED is a single enum constant, so setRoaming changes the flag for
                    // every holder of it until the next call; ConnectionStatus copies the flag
                    // into its own field when it is built.
                    connectivityState = ConnectivityState.CONNECTED;
                    // the flag marks a mobile connection as roaming
                    if (forceRefresh && networkInfo.getType() == 0) {
                        connectivityState.setRoaming(forceRefresh);
                    } else {
                        connectivityState.setRoaming(networkInfo.isRoaming());
                    }

                    return new ConnectionStatus(connectivityState, CarrierInfo.getCarrier() != CarrierInfo.Carrier.NONE ? 0 : networkInfo.getType());
                } else if (networkInfo.isConnectedOrConnecting()) {
                    Logger.log(logTag, "");
                    connectivityState = ConnectivityState.CONNECTING;
                    return new ConnectionStatus(connectivityState, -4);
                } else {
                    Logger.log(logTag, "");
                    connectivityState = ConnectivityState.NO_CONNECTION;
                    return new ConnectionStatus(connectivityState, -4);
                }
            } else {
                Logger.log(logTag, "");
                connectivityState = ConnectivityState.NO_CONNECTION;
                return new ConnectionStatus(connectivityState, -4);
            }
        }
    }

    public void addListener(NetworkStateManager.NetworkListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    public void removeListener(NetworkStateManager.NetworkListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }

    }

    /**
     * Each call cancels the previous pending dispatch and schedules a new one 3 seconds out, so
     * only the last intent of a burst reaches listeners. IoUtils.handleIntent still sees every
     * intent at once, before the delay. A null context drops the event without cancelling
     * anything.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            IoUtils.handleIntent(intent);
            if (this.pendingDispatch != null) {
                this.pendingDispatch.cancel(true);
            }

            this.pendingDispatch = this.dispatcher.schedule(this.new DispatchTask(intent), 3L, TimeUnit.SECONDS);
        }

    }

    /**
     * Fetches the ConfigStore and registers this receiver with the application context from
     * ContextProvider.
     */
    @Override
    public void initialize() {
        this.store = ServiceLocator.get(ConfigStore.class);
        ContextProvider.getContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Sets the static flag, then reuses onReceive with an empty Intent, so listeners get a
     * recomputed status after the same 3-second delay.
     */
    public void requestRefresh(Context context, boolean forceRefresh) {
        NetworkStateManager.forceRefresh = forceRefresh;
        this.onReceive(context, new Intent());
    }


    static {
        logTag = String.format("%s%s", new Object[]{BuildInfo.userAgent, StringUtils.decode("")});
    }

    public interface NetworkListener {
        void onNetworkChanged(Intent intent, ConnectionStatus status);
    }

    /**
     * Snapshot of a connection. When built with type 0 it reads network and SIM codes from
     * CarrierInfo into a CellInfo; if either array is null or empty, an error is logged and
     * cellInfo stays null.
     */
    public class ConnectionStatus {
        private final NetworkStateManager.ConnectivityState state;
        private final CellInfo cellInfo;
        private final int type;
        private final boolean roaming;


        public ConnectionStatus(NetworkStateManager.ConnectivityState state, int type) {
            this.state = state;
            this.type = type;
            this.roaming = state.isRoaming();
            if (type == 0) {
                int[] mccmnc = CarrierInfo.getMccMnc(ContextProvider.getContext());
                int[] lactac = CarrierInfo.getSimMccMnc(ContextProvider.getContext());
                if (mccmnc != null && mccmnc.length > 0 && lactac != null && lactac.length > 0) {
                    // mcc and mnc take the first two entries of getMccMnc, and lac and cid the
                    // first two of getSimMccMnc.
                    this.cellInfo = new CellInfo(mccmnc[0], mccmnc[1], lactac[0], lactac[1], state.isRoaming());
                } else {
                    Logger.logError(NetworkStateManager.logTag, "");
                    this.cellInfo = null;
                }
            } else {
                this.cellInfo = null;
            }

        }

        public int getType() {
            return this.type;
        }

        public NetworkStateManager.ConnectivityState getState() {
            return this.state;
        }

        public CellInfo getCellInfo() {
            return this.cellInfo;
        }

        /**
         * Statuses are equal when type, state, roaming and cell info all match; cell info is
         * compared by value, and two nulls count as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj != null && obj instanceof NetworkStateManager.ConnectionStatus) {
                NetworkStateManager.ConnectionStatus otherStatus = (NetworkStateManager.ConnectionStatus)obj;
                boolean status = this.type == otherStatus.type && this.state == otherStatus.state && this.roaming == otherStatus.roaming;
                boolean cellInfo = this.cellInfo != null ? this.cellInfo.equals(otherStatus.cellInfo) : otherStatus.cellInfo == null;
                return status && cellInfo;
            } else {
                return false;
            }
        }


        /**
         * Immutable set of codes; equals compares all five fields, roaming included.
         */
        public class CellInfo {
            public final int mcc;
            public final int mnc;
            public final int lac;
            public final int cid;
            public final boolean roaming;


            public CellInfo(int mcc, int mnc, int lac, int cid, boolean roaming) {
                this.mcc = mcc;
                this.mnc = mnc;
                this.lac = lac;
                this.cid = cid;
                this.roaming = roaming;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                } else if (obj != null && obj instanceof NetworkStateManager.ConnectionStatus.CellInfo) {
                    NetworkStateManager.ConnectionStatus.CellInfo otherCellInfo = (NetworkStateManager.ConnectionStatus.CellInfo)obj;
                    return this.roaming == otherCellInfo.roaming && this.mcc == otherCellInfo.mcc && this.mnc == otherCellInfo.mnc && this.lac == otherCellInfo.lac && this.cid == otherCellInfo.cid;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Each constant carries a mutable roaming flag shared across the process. Only CONNECTED has
     * it set in the shown code, so the other constants always report false.
     */
    public static enum ConnectivityState {
        NO_CONNECTION,
        CONNECTED,
        CONNECTING,
        NOT_CONNECTED;

        boolean roaming = false;

        private ConnectivityState() {

        }

        public void setRoaming(boolean roaming) {
            this.roaming = roaming;
        }

        public boolean isRoaming() {
            return this.roaming;
        }
    }

    /**
     * Runs on the dispatcher thread after the delay and only hands off to the main looper, so the
     * status is computed when listeners are notified, not when the broadcast arrived.
     */
    class DispatchTask implements Runnable {
        Intent intent;
        // lets the dispatcher reach the enclosing manager
        final NetworkStateManager outer = NetworkStateManager.this;


        private DispatchTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            (new Handler(Looper.getMainLooper())).post(new NetworkChangeDispatcher(this));
        }
    }
}
