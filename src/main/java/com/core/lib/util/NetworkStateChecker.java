package com.core.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.core.lib.app.ContextProvider;

import java.net.InetAddress;
import java.util.List;

/**
 * Reads the device's connectivity from ConnectivityManager and TelephonyManager. The static
 * methods describe the active network; an instance answers roaming and mobile-data questions.
 */
public final class NetworkStateChecker {

    /**
     * State of the active network. {@link NetworkStateChecker#getNetworkType(Context)} also stores
     * on the returned constant what it read about that network (whether it is mobile, its DNS
     * servers, the operator codes), so those getters describe the most recent call.
     */
    public enum NetworkType {
        CONNECTED(true),
        CONNECTING(false),
        NOT_CONNECTED(false),
        NO_CONNECTION(false),
        ROAMING(true);

        private final boolean connected;
        private volatile boolean mobile;
        private volatile String[] dnsServers;
        private volatile String[] connectionDetails;

        NetworkType(boolean connected) {
            this.connected = connected;
        }

        public boolean isConnected() {
            return connected;
        }

        /** True when the network is the mobile (cellular) one. */
        public boolean isActive() {
            return mobile;
        }

        /**
         * The registered network operator as {mcc, mnc}, or null when the device reports no
         * operator.
         */
        public String[] getConnectionDetails() {
            return connectionDetails;
        }

        /** DNS servers the system reports for the network, or null when there are none. */
        public String[] getDnsServers() {
            return dnsServers;
        }

        public String getPrimaryDns() {
            return DEFAULT_PRIMARY_DNS;
        }

        public String getSecondaryDns() {
            return DEFAULT_SECONDARY_DNS;
        }
    }

    static final String DEFAULT_PRIMARY_DNS = "8.8.8.8";
    static final String DEFAULT_SECONDARY_DNS = "8.8.4.4";

    private static volatile NetworkStateChecker instance;

    private final Context context;

    private NetworkStateChecker(Context context) {
        this.context = context;
    }

    public static NetworkStateChecker getInstance(Context context) {
        NetworkStateChecker checker = instance;
        if (checker == null) {
            checker = new NetworkStateChecker(context.getApplicationContext());
            instance = checker;
        }
        return checker;
    }

    /** True when the device is registered on a roaming cellular network. */
    public boolean isRoaming() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.isNetworkRoaming();
    }

    /** True when the active, connected network is the mobile one. */
    public boolean isMobileData() {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** True when the active network is connected; false before the application context is set. */
    public static boolean isConnected() {
        Context context = ContextProvider.getContext();
        if (context == null) {
            return false;
        }
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** True when the device has telephony, so mobile data and roaming can apply. */
    public static boolean isSupported() {
        Context context = ContextProvider.getContext();
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        return connectivity(context).getActiveNetworkInfo();
    }

    public static NetworkInfo getWifiNetworkInfo(Context context) {
        return connectivity(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    public static NetworkInfo getMobileNetworkInfo(Context context) {
        return connectivity(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * NO_CONNECTION when there is no active network, NOT_CONNECTED when it is down, CONNECTING
     * while it comes up, ROAMING for a connected roaming network and CONNECTED otherwise.
     */
    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager manager = connectivity(context);
        NetworkInfo info = manager.getActiveNetworkInfo();
        NetworkType type;
        if (info == null) {
            type = NetworkType.NO_CONNECTION;
        } else if (info.isConnected()) {
            type = info.isRoaming() ? NetworkType.ROAMING : NetworkType.CONNECTED;
        } else if (info.isConnectedOrConnecting()) {
            type = NetworkType.CONNECTING;
        } else {
            type = NetworkType.NOT_CONNECTED;
        }
        type.mobile = info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
        type.dnsServers = info != null ? readDnsServers(manager, info) : null;
        type.connectionDetails = readOperator(context);
        return type;
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static String[] readDnsServers(ConnectivityManager manager, NetworkInfo active) {
        LinkProperties properties = null;
        if (Build.VERSION.SDK_INT >= 23) {
            Network network = manager.getActiveNetwork();
            if (network != null) {
                properties = manager.getLinkProperties(network);
            }
        } else {
            for (Network network : manager.getAllNetworks()) {
                NetworkInfo info = manager.getNetworkInfo(network);
                if (info != null && info.getType() == active.getType() && info.getState() == active.getState()) {
                    properties = manager.getLinkProperties(network);
                    break;
                }
            }
        }
        if (properties == null) {
            return null;
        }
        List<InetAddress> servers = properties.getDnsServers();
        if (servers.isEmpty()) {
            return null;
        }
        String[] result = new String[servers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = servers.get(i).getHostAddress();
        }
        return result;
    }

    private static String[] readOperator(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony != null ? telephony.getNetworkOperator() : null;
        // MCC is three digits, MNC two or three.
        if (operator == null || operator.length() < 5) {
            return null;
        }
        return new String[] {operator.substring(0, 3), operator.substring(3)};
    }
}
