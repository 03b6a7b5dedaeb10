package com.meltario.vpn.base;

import android.os.Handler;

import com.core.lib.app.ContextProvider;
import com.meltario.vpn.usage.data.UsageSession;
import com.meltario.vpn.state.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Central configuration and state holder for the VPN SDK.
 */
public class VpnConfig {

    /**
     * Callback to be called when the access token is expired.
     */
    static Task callback;

    /**
     * The callback is run by TokenExpiredTask on the main thread. Once it is cleared, only
     * RequestCallback is notified of an expired token.
     */
    public static void setCallback(Task tokenCallback) {
        callback = tokenCallback;
    }

    public static void clearCallback() {
        callback = null;
    }

    public static String getAppName() {
        return appName;
    }

    public static String vpnLabel;


    //----------------
    // Configuration
    //----------------
    /**
     * App name.
     **/

    private static String appName = "ExampleVPN";

    public static int maxRetries = 5;

    public static int timeoutSeconds = 30;

    public static int reconnectDelay = 10;

    public static int pollSeconds = 30;

    /**
     * Server hostname for VPN server
     **/
    private static String serverHost = "vpn.provider.example";

    /**
     * TCP port of the VPN server
     **/
    private static String serverPort = "443";

    /**
     * VPN account name
     **/
    private static String accountName = "test";

    /**
     * Proxy host
     **/
    private static String proxyHost = "proxy.carrier.example";

    /**
     * Proxy port
     **/
    private static String proxyPort = "8080";

    /**
     * Temporary Proxy host
     **/
    private static String tempProxyHost = "tmpproxy.provider.example";

    /**
     * Temporary proxy port
     **/
    private static String tempProxyPort = "5555";

    /**
     * VPN routes
     **/
    private static List<String> routes = new ArrayList<String>();

    /**
     * Content id by uid, package name by uid, campaign id by content id
     **/
    private static Map<Integer, Integer> contentIdByUid = new HashMap<Integer, Integer>();

    private static Map<Integer, String> packageByUid = new HashMap<Integer, String>();

    private static Map<Integer, Integer> campaignIdByContentId = new HashMap<Integer, Integer>();

    private static Map<Integer, Integer> retryCounts = new HashMap<Integer, Integer>();

    private static boolean autoConnect = true;

    private static boolean keepAlive = true;

    private static boolean wifiOnly = false;

    private static boolean notifyOnError = false;

    private static boolean requireCertificate = false;

    // StatsUploadManager turns it on when it is the stats backend in use.
    private static boolean useSsl = false;

    private static boolean verbose = false;

    private static boolean autoReconnect = true;

    private static boolean strictMode = false;

    private static int stateCode = 0;

    private static Map<Integer, Long> elapsedTimes = new HashMap<Integer, Long>();
    private static Map<Integer, Integer> counters = new HashMap<Integer, Integer>();

    public static void setStateCode(int newStateCode) {
        stateCode = newStateCode;
    }

    public static void setVerbose(boolean enabled) {
        verbose = enabled;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static boolean isAutoReconnect() {
        return autoReconnect;
    }

    public static boolean isStrictMode() {
        return strictMode;
    }

    public static void setStrictMode(boolean enabled) {
        strictMode = enabled;
    }

    public static boolean isWifiOnly() {
        return wifiOnly;
    }

    public static void setKeepAlive(boolean alive) {
        keepAlive = alive;
    }

    public static boolean isKeepAlive() {
        return keepAlive;
    }

    public static void setAutoConnect(boolean connect) {
        autoConnect = connect;
    }

    public static boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * get/set the content id by uid map
     *
     * @return Map
     */
    public static Map<Integer, Integer> getContentIdByUid() {
        return contentIdByUid;
    }

    /**
     * The given map is stored as is, not copied, and getContentIdByUid returns that same live object.
     * Every map and list setter here behaves this way.
     */
    public static void setContentIdByUid(Map<Integer, Integer> contentIdByUid) {
        VpnConfig.contentIdByUid = contentIdByUid;
    }

    public static Map<Integer, String> getPackageByUid() {
        return packageByUid;
    }

    public static void setPackageByUid(Map<Integer, String> packageByUid) {
        packageByUid = packageByUid;
    }

    /**
     * get/set the campaign id by content id map
     *
     * @return Map
     */
    public static Map<Integer, Integer> getCampaignIdByContentId() {
        return campaignIdByContentId;
    }

    public static void setCampaignIdByContentId(Map<Integer, Integer> campaignIdByContentId) {
        VpnConfig.campaignIdByContentId = campaignIdByContentId;
    }

    /**
     * get/set routes
     */
    public static void setRoutes(List<String> routes1) {
        routes = routes1;
    }

    public static List<String> getRoutes() {
        return routes;
    }

    public static void setServerHost(String s) {
        serverHost = s;
    }

    public static void setServerPort(String s) {
        serverPort = s;
    }

    public static void setAccountName(String s) {
        accountName = s;
    }

    public static String getServerPort() {
        return serverPort;
    }

    public static String getServerHost() {
        return serverHost;
    }

    public static String getAccountName() {
        return accountName;
    }

    public static String getProxyPort() {
        return proxyPort;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    public static String getTempProxyPort() {
        return tempProxyPort;
    }

    public static String getTempProxyHost() {
        return tempProxyHost;
    }

    public static void setRequireCertificate(boolean b) {
        requireCertificate = b;
    }

    public static boolean isRequireCertificate() {
        return requireCertificate;
    }

    public static void setUseSsl(boolean b) {
        useSsl = b;
    }

    public static boolean isUseSsl() {
        return useSsl;
    }

    /**
     * build connection request
     *
     * @return the HTTP CONNECT request for the VPN server
     */
    public static String buildConnectRequest() {
        // With the defaults this gives "CONNECT vpn.provider.example:443 HTTP/1.1\nHost:
        // vpn.provider.example:443\nX-Tf-Access: yes\n\n". The empty line ends the header block.
        return "CONNECT " + getServerHost() + ":" + getServerPort() + " HTTP/1.1\nHost: " + getServerHost() + ":" +
                getServerPort() + "\nX-Tf-Access: yes\n\n";
    }

    public static void postTokenExpired() {
        // Posting to the main looper makes the token-expired handling run on the main thread,
        // whatever thread calls this. This method returns before that handling runs.
        Handler mainHandler = new Handler(ContextProvider.getContext().getMainLooper());
        Runnable tokenAction = new TokenExpiredTask();
        mainHandler.post(tokenAction);
    }

    public static void setVpnLabel(String vpnLabel1) {
        vpnLabel = vpnLabel1;
    }

    private static boolean proxyEnabled;

    public static void setProxyEnabled(boolean b) {
        proxyEnabled = b;
    }

    public static boolean isProxyEnabled() {
        return proxyEnabled;
    }

    private static boolean running = false;

    public static void setRunning(boolean b) {
        running = b;
    }

    public static boolean isRunning() {
        return running;
    }

    private static Map<String, UsageSession> profileMap;

    /**
     * A null argument clears the map. The first non-null map is adopted itself, not copied, and
     * later calls add or overwrite entries in it. Example: {a=s1} then {a=s2, b=s3} leaves {a=s2,
     * b=s3}; a further {c=s4} leaves {a=s2, b=s3, c=s4}.
     */
    public static void mergeProfiles(Map<String, UsageSession> usageProfiles) {
        // Check if either map is null
        if (profileMap == null || usageProfiles == null) {
            profileMap = usageProfiles;  // Replace the map
        } else {
            // Merge the new profiles into the existing profileMap
            for (String profileName : usageProfiles.keySet()) {
                profileMap.put(profileName, usageProfiles.get(profileName));  // Add or update the profile in the map
            }
        }
    }

    /**
     * Null until the first non-null merge, and again after a null one.
     */
    public static Map<String, UsageSession> getProfiles() {
        return profileMap;
    }

    private static long lastActivity;

    public static void setLastActivity(long la) {
        lastActivity = la;
    }

    public static long getLastActivity() {
        return lastActivity;
    }

    private static String tunnelId;
    private static boolean tunnelReady;

    private static boolean sessionActive;

    public static void setTunnelReady(boolean b) {
        tunnelReady = b;
    }

    public static void setTunnelId(String id) {
        tunnelId = id;
    }

    public static boolean isTunnelReady() {
        return tunnelReady;
    }

    public static String getTunnelId() {
        return tunnelId;
    }

    private static String sname;

    /**
     * The flag and the name are always set together.
     */
    public static void setSession(String name, boolean b) {
        sessionActive = b;
        sname = name;

    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static String getSessionName() {
        return sname;
    }

    public static void putElapsed(int stateCode, long elapsed) {
        elapsedTimes.put(stateCode, elapsed);
    }

    /**
     * A state with no recorded time reads as 0.
     */
    public static long getElapsed(int stateCode) {
        Long rc = elapsedTimes.get(stateCode);
        return ((rc != null) ? rc : 0L);
    }

    public static Map<Integer, Integer> getCounters() {
        return counters;
    }

    /**
     * New maps are created rather than cleared, so a map obtained earlier from getCounters no
     * longer reflects the current counters.
     */
    public static void resetCounters() {
        counters = new HashMap<Integer, Integer>();
        elapsedTimes = new HashMap<Integer, Long>();
    }
}
