/*
 * Exposes static entry points that set up and drive one VPN service for the app. connectVpn checks
 * its arguments, the network and InitializationManager. It then resolves shared components through
 * ServiceLocator and either asks Android for VPN consent or starts
 * FreewayDataflexEnterpriseVpnService. disconnectVpn asks the running service's controller to
 * disconnect. Configuration arrives as string maps dispatched by key to private setters, most of
 * which ask InitializationManager whether the request fits the current state and report a
 * ResultCode. All state sits in static fields, and the stats backend flags and custom endpoint are
 * read when resolveServices runs inside connectVpn.
 */
package com.meltario.vpn.state;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.text.TextUtils;

import com.core.lib.app.ContextProvider;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;
import com.device.knox.vpn.KnoxVpnHelper;
import com.meltario.vpn.EventDispatcher;
import com.meltario.vpn.FreewayDataflexEnterpriseVpnService;
import com.meltario.vpn.StatsUploadManager;
import com.meltario.vpn.SmbStatsUploadManager;
import com.meltario.vpn.StatsUploadService;
import com.meltario.vpn.VpnController;
import com.meltario.vpn.VpnSettings;
import com.meltario.vpn.api.ApiSettings;
import com.meltario.vpn.api.EndpointConfig;
import com.meltario.vpn.base.ActivityLauncher;
import com.meltario.vpn.base.VpnEligibilityManager;
import com.meltario.vpn.base.VpnConfig;
import com.meltario.vpn.base.VpnEventListener;
import com.meltario.vpn.usage.data.UsageListener;
import com.meltario.vpn.usage.data.UsageSession;
import com.meltario.vpn.usage.data.UsageStore;
import com.meltario.vpn.usage.data.UsageTracker;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestCallback {

    /**
     * When both backend flags are set, useStatsManager wins. If neither is set, StatsUploadService
     * is used. StatsUploadManager is the default: it is the one that collects the per-app counts
     * of the packet sink (NativeDataSink), reports them to UsageTracker and uploads them.
     */
    static boolean useStatsManager = true;

    /**
     * Picks SmbStatsUploadManager as the stats backend when useStatsManager is false;
     * setDataflexApp writes it, and only before the first resolveServices.
     */
    static boolean useSmbStatsManager = false;

    /**
     * Default for forceEligible in the shorter connectVpn overload, and the current value that
     * setEligibility compares against and replaces.
     */
    private static boolean eligibilityDefault = true;

    static boolean pendingFlag = false;

    /**
     * Only read here: gates whether resolveServices fetches eligibilityManager, so while it is
     * false eligibilityManager stays null and setForceSponsored, setSquidProxy and setEligibility
     * fall through to their null-manager results.
     */
    static boolean eligibilityEnabled = false;

    /**
     * Null until the first connectVpn resolves it, which is why addStateListener reports
     * INVALID_STATE and removeStateListener does nothing before then.
     */
    private static VpnConnectionListener connectionListener;

    private static StatsUploadService statsService;

    private static StatsUploadManager statsManager;

    private static SmbStatsUploadManager smbStatsManager;

    private static UsageTracker usageTracker;

    /**
     * Null unless eligibilityEnabled was true when resolveServices ran.
     */
    private static VpnEligibilityManager eligibilityManager;

    /**
     * Set once the ComponentInstaller is registered, so registration happens a single time per
     * process and setDataflexApp refuses later changes.
     */
    private static boolean initialized;

    /**
     * Kept so that each resolveServices call can push it into EndpointConfig, even if it was set
     * before the components existed.
     */
    private static String customEndpoint;

    /**
     * Remembers the last handler passed to setAuthTokenHandler so removeAuthTokenHandler only
     * accepts that same handler.
     */
    private static Task authHandler;

    private static VpnSettings settings;

    /**
     * Registers components on the first call only, then on every call re-reads the listener, usage
     * tracker, chosen stats backend and endpoint config from ServiceLocator.
     */
    private static void resolveServices(Context context, boolean forceEligible) {
        // forceEligible and the context are used only by this first registration; later connectVpn
        // calls with a different forceEligible do not re-register.
        if (!initialized) {
            ServiceLocator.register(new ComponentInstaller(forceEligible, context));
            initialized = true;
        }
        // eligibilityManager is refreshed only while eligibility checks are enabled, so a value
        // fetched earlier is not cleared when the flag is false.
        if (eligibilityEnabled) {
            eligibilityManager = ServiceLocator.get(VpnEligibilityManager.class);
        }
        connectionListener = ServiceLocator.get(VpnConnectionListener.class);
        usageTracker = ServiceLocator.get(UsageTracker.class);
        // Only one stats backend is fetched, and useStatsManager takes precedence over
        // useSmbStatsManager. The other two fields keep whatever they held before, so the interval
        // setters and setStatsCollection must pick the backend using these same flags.
        if (useStatsManager) {
            statsManager = ServiceLocator.get(StatsUploadManager.class);
        } else if (useSmbStatsManager) {
            smbStatsManager = ServiceLocator.get(SmbStatsUploadManager.class);
        } else {
            statsService = ServiceLocator.get(StatsUploadService.class);
        }
        EndpointConfig endpointConfig = ServiceLocator.get(EndpointConfig.class);

        // Written on every resolve, including a null customEndpoint when setCustomEndpoint was
        // never called.
        endpointConfig.put(EndpointConfig.Key.CUSTOM_ENDPOINT, customEndpoint);
    }

    /**
     * Uses the stored eligibilityDefault as forceEligible, so a change made through setEligibility
     * carries into later connects.
     */
    public static ResultCode connectVpn(
            Activity activity,
            int requestCode,
            String vpnLabel,
            VpnEventListener listener,
            ActivityFinishCallback addCallback,
            ActivityLauncher launcher) {
        return connectVpn(activity, requestCode, vpnLabel, listener, eligibilityDefault, addCallback, launcher);
    }

    /**
     * Returns NONE when the service was started or when a consent screen was launched, and an
     * error code otherwise. addCallback is invoked only when the service is started or when
     * InitializationManager rejects the request.
     */
    public static ResultCode connectVpn(
            Activity activity,
            int requestCode,
            String vpnLabel,
            VpnEventListener listener,
            boolean forceEligible,
            ActivityFinishCallback addCallback,
            ActivityLauncher launcher) {
        // With the StatsUploadManager backend, eligibility is never forced, whatever the caller
        // passed.
        if (useStatsManager) {
            forceEligible = false;
        }
        ResultCode error = ResultCode.UNKNOWN;

        // Argument checks come first: a null activity or listener, or an empty label, yields
        // INVALID_ARGUMENTS without touching the network or any state.
        if (activity != null && listener != null && !TextUtils.isEmpty(vpnLabel)) {

            // Both "not connected" network types count as no network; any other type, whatever the
            // transport, lets the request continue.
            if (NetworkStateChecker.getNetworkType(activity) != NetworkStateChecker.NetworkType.NOT_CONNECTED
                    && NetworkStateChecker.getNetworkType(activity) != NetworkStateChecker.NetworkType.NO_CONNECTION) {

                // InitializationManager decides whether a new INIT is allowed in its current
                // state; any code other than NONE is returned as is after the caller's callback
                // runs.
                error = InitializationManager.validateRequest(InitializationManager.InitRequest.INIT);

                if (error == ResultCode.NONE) {
                    Logger.debug("VpnBase", "connectVpn -> App PerMetaDataActivated and is knox environment.");
                    ContextProvider.init(activity.getApplicationContext());
                    // Components are resolved before the label and service listener are stored and
                    // before the service can be started, so the stats backend and endpoint config
                    // are in place when it runs.
                    resolveServices(activity, forceEligible);
                    EventDispatcher.init(activity.getApplicationContext());
                    setVpnLabel(vpnLabel);
                    // The listener is handed to the service class before doInitialization can
                    // start the service.
                    FreewayDataflexEnterpriseVpnService.setServiceListener(listener);
                    error = doInitialization(activity, requestCode, addCallback, launcher);

                } else {
                    Logger.debug("VpnBase", "finishing corresponding activity using callback");
                    if (addCallback != null) {
                        addCallback.onFinish();
                    }
                }
                Logger.debug("VpnBase", "connectVpn -> Returning error = " + error);
            } else {
                Logger.debug("VpnBase", "connectVpn -> No Network");
                // The callback is not invoked on this path or on the invalid-argument path.
                error = ResultCode.NO_NETWORK;
            }
        } else {
            Logger.debug("VpnBase", "connectVpn -> Activity or VpnServiceListener Null");
            error = ResultCode.INVALID_ARGUMENTS;
        }
        return error;
    }

    /**
     * VpnService.prepare returns an Intent when the user still has to grant VPN consent and null
     * when consent is already given. With an Intent, the consent screen is shown and NONE is
     * returned without starting the service. With null, the service is started unless it is
     * already connected.
     */
    private static ResultCode doInitialization(
            Activity activity,
            int requestCode,
            ActivityFinishCallback callback,
            ActivityLauncher launcher) {

        ResultCode error = ResultCode.NONE;
        boolean startService = true;
        Intent intent;

        // Only when both flags are set is the Knox helper enabled before preparing; either branch
        // ends with the same prepare call.
        if (VpnConfig.isWifiOnly() && VpnConfig.isKeepAlive()) {
            Logger.debug("VpnBase", "doInitialization -> App PerMetaDataActivated and is knox environment.");
            KnoxVpnHelper apm = new KnoxVpnHelper(activity);
            apm.setEnabled(true);
            intent = VpnService.prepare(activity);
        }
        else {
            Logger.debug("VpnBase", "doInitialization -> Not App PerMetaDataActivated and is not knox environment.");
            intent = VpnService.prepare(activity);
        }

        if (intent != null) {
            // A caller-supplied launcher takes over starting the consent screen, for callers that
            // route results differently; otherwise the activity itself starts it with requestCode.
            if (launcher != null) {
                launcher.startForResult(intent, activity, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } else {
            Logger.debug("VpnBase", "doInitialization -> Intent is null.");

            FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();
            String serviceCls = (service == null) ? "Null" : service.getClass().getName();
            Logger.debug("VpnBase", "doInitialization -> Service : " + serviceCls);
            // A missing service or controller, or an unknown state, counts as not connected, and
            // the service is started.
            if (service != null) {
                VpnController controller = service.getController();
                String controllerCls = (controller == null) ? "Null" : controller.getClass().getName();
                Logger.debug("VpnBase", "doInitialization -> VpnController : " + controllerCls);

                VpnState state = null;
                if (controller != null) {
                    state = controller.getConnectionState();
                }
                // Already connected: INVALID_STATE is returned, the state is not changed and the
                // callback is not called.
                if (state != null && state == VpnState.CONNECTED) {
                    Logger.debug("VpnBase", "doInitialization -> connectionState : Connected");
                    error = ResultCode.INVALID_STATE;
                    startService = false;
                }
            }
            if (startService) {
                // State moves to INITIALIZING before the start request, so a second connectVpn is
                // judged against the new state by validateRequest.
                InitializationManager.setState(InitializationManager.InitState.INITIALIZING);
                Logger.debug("VpnBase", "doInitialization -> doStartService : " + true + ", Starting service.");
                activity.startService(new Intent(activity, FreewayDataflexEnterpriseVpnService.class));
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }

        Logger.debug("VpnBase", "doInitialization -> Returning error = " + error);
        return error;
    }

    /**
     * Returns UNKNOWN when no service or controller exists, INVALID_STATE when the tunnel is not
     * connected or is mid-transition, and NONE once a disconnect was requested.
     */
    public static ResultCode disconnectVpn() {
        ResultCode error = ResultCode.UNKNOWN;
        error = InitializationManager.validateRequest(InitializationManager.InitRequest.CLOSE);

        if (error == ResultCode.NONE) {
            error = doUninitialization();
        }
        Logger.debug("VpnBase", "disConnectVpn -> Returning error = " + error);
        return error;
    }

    /**
     * Refuses while CONNECTING or DISCONNECTING or with no reported state, so a disconnect is only
     * issued from a settled, connected state.
     */
    private static ResultCode doUninitialization() {
        // Stays UNKNOWN when there is no service instance or no controller, since neither branch
        // below assigns it then.
        ResultCode error = ResultCode.UNKNOWN;

        FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();

        if (service != null) {
            Logger.debug("VpnBase", "doUninitialization -> Service = " + service.getClass().getName());
            VpnController controller = service.getController();
            if (controller != null) {
                Logger.debug("VpnBase", "doUninitialization -> Vpn Controller = " + controller.getClass().getName());

                VpnState connectionState = controller.getConnectionState();

                if (connectionState != null
                        && connectionState != VpnState.CONNECTING
                        && connectionState != VpnState.DISCONNECTING) {
                    if (controller.isConnected()) {
                        Logger.debug("VpnBase", "doUninitialization -> Vpn Connected");
                        // The state is set to UNINITIALIZING before the disconnect request so the
                        // change is already visible while the controller acts on it.
                        InitializationManager.setState(InitializationManager.InitState.UNINITIALIZING);
                        controller.requestDisconnect(true);
                        error = ResultCode.NONE;
                    } else {
                        Logger.debug("VpnBase", "doUninitialization -> Vpn Not Connected");
                        error = ResultCode.INVALID_STATE;
                    }
                } else {
                    Logger.debug("VpnBase", "doUninitialization -> Vpn Connection State = " + connectionState);
                    error = ResultCode.INVALID_STATE;
                }
            }
        }
        Logger.debug("VpnBase", "doUninitialization -> Returning error = " + error);
        return error;
    }

    /**
     * Applies entries in the map's iteration order and stops at the first failure, so entries
     * before it stay applied. Example with a LinkedHashMap of logLevel=DEBUG, foo=1: the log level
     * becomes VERBOSE, then foo, an unknown key, returns INVALID_ARGUMENTS. A null or empty map
     * also returns INVALID_ARGUMENTS.
     */
    public static ResultCode setVpnConfigs(Map<String, String> configMap) {
        ResultCode error = ResultCode.UNKNOWN;
        if (configMap != null && configMap.size() > 0) {
            Set<Map.Entry<String, String>> entrySet = configMap.entrySet();
            Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();

                Logger.debug("VpnBase", "setVpnConfigs -> KEY = " + key);
                // the server secret is never written to the log
                Logger.debug("VpnBase", "setVpnConfigs -> VALUE = "
                        + ("setVpnSecret".equals(key) ? "****" : value));

                // An empty or null key ends the loop at once with INVALID_ARGUMENTS.
                if (TextUtils.isEmpty(key)) {
                    error = ResultCode.INVALID_ARGUMENTS;
                    break;
                }
                if ("apiEndPoint".equals(key)) {
                    error = setApiEndpoint(value);
                } else if ("addPacketLength".equals(key)) {
                    error = setAddPacketLength(value);
                } else if ("isDataflexApp".equals(key)) {
                    error = setDataflexApp(value);
                } else if ("logLevel".equals(key)) {
                    error = setLogLevel(value);
                } else if ("isForceSponsored".equals(key)) {
                    error = setForceSponsored(value);
                } else if ("isSquidProxyToBeUsed".equals(key)) {
                    error = setSquidProxy(value);
                } else if ("collectorInterval".equals(key)) {
                    error = setCollectorInterval(value);
                } else if ("uploaderInterval".equals(key)) {
                    error = setUploaderInterval(value);
                } else if ("isDataflexRoamingAllowed".equals(key)) {
                    error = setRoamingAllowed(value);
                } else if ("setVpnIp".equals(key)) {
                    error = setVpnIp(value);
                } else if ("setVpnPort".equals(key)) {
                    error = setVpnPort(value);
                } else if ("isLollipopOs".equals(key)) {
                    error = setLollipopOs(value);
                }else if ("setVpnSecret".equals(key)) {
                    error = setVpnSecret(value);
                } else if ("should_collect_non_sponsored_stats".equals(key)) {
                    error = setCollectNonSponsoredStats(value);
                } else {
                    error = ResultCode.INVALID_ARGUMENTS;
                    break;
                }
                // Any code other than NONE from a setter ends the loop; if every entry succeeds,
                // NONE from the last one is returned.
                if (error != ResultCode.NONE) {
                    break;
                }
            }
        } else {
            Logger.debug("VpnBase", "setVpnConfigs -> Config Map null or of zero size");
            error = ResultCode.INVALID_ARGUMENTS;
        }
        Logger.debug("VpnBase", "setVpnConfigs -> Returning VpnError = " + error);
        return error;
    }

    /**
     * Returns nothing: the setters' ResultCodes are dropped, and unknown keys or entries with an
     * empty key or value are skipped silently.
     */
    public static void setPreferenceValues(Map<String, String> configMap) {

        if (configMap != null && configMap.size() > 0) {
            Set<Map.Entry<String, String>> entrySet = configMap.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                String value = entry.getValue();

                Logger.debug("VpnBase", "setPreferencValue -> KEY = " + key);
                Logger.debug("VpnBase", "setPreferencValue -> VALUE = " + value);

                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    if ("collectStats".equals(key)) {
                        // Boolean.valueOf treats any text other than a case-insensitive "true" as
                        // false, so "yes" turns collection off.
                        setStatsCollection(Boolean.valueOf(value));
                    } else if ("checkEligibility".equals(key)) {
                        setEligibility(Boolean.valueOf(value));
                    } else if ("perAppMetaDataActiveStatus".equals(key)) {
                        // Unlike the two keys above, this one goes through InitializationManager
                        // and rejects text other than true or false, but the caller never sees
                        // that result.
                        setPerAppMetaDataActive(value);
                    }
                }
            }
        }
    }

    /**
     * Accepts only a case-insensitive "true" or "false" and stores it through
     * VpnConfig.setKeepAlive, which doInitialization reads with isWifiOnly to decide on enabling
     * Knox.
     */
    private static ResultCode setPerAppMetaDataActive (String value) {
        ResultCode error = ResultCode.UNKNOWN;
        error = InitializationManager.validateRequest(InitializationManager.InitRequest.PER_APP_META_DATA_ACTIVE);

        if (error == ResultCode.NONE) {
            if ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
                VpnConfig.setKeepAlive(Boolean.parseBoolean(value));
            } else {
                error = ResultCode.INVALID_ARGUMENTS;
            }
        }
        return error;
    }

    /**
     * Stores the endpoint through ApiSettings only; unlike setCustomEndpoint it does not update
     * customEndpoint, so resolveServices does not push it into EndpointConfig.
     */
    private static ResultCode setApiEndpoint(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        error = InitializationManager.validateRequest(InitializationManager.InitRequest.API_ENDPOINT);

        if (error == ResultCode.NONE) {
            ApiSettings.setEndpoint(value);
        }
        return error;
    }

    /**
     * No state check: the value goes to ApiSettings at once and into EndpointConfig at the next
     * connectVpn.
     */
    public static void setCustomEndpoint(String endpoint) {
        ApiSettings.setEndpoint(endpoint);
        customEndpoint = endpoint;
    }

    /**
     * Accepts only a case-insensitive "true" or "false" and stores it with
     * VpnConfig.setAutoConnect.
     */
    private static ResultCode setAddPacketLength(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        error = InitializationManager.validateRequest(InitializationManager.InitRequest.ADD_PACKET_LENGTH);

        if (error == ResultCode.NONE) {
            if ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
                VpnConfig.setAutoConnect(Boolean.parseBoolean(value));
            } else {
                error = ResultCode.INVALID_ARGUMENTS;
            }
        }
        return error;
    }

    private static ResultCode setDataflexApp(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        // The flag is rejected once resolveServices has registered components. The stats backend
        // is chosen from useSmbStatsManager when services are resolved, so this key must come before
        // the first connectVpn.
        if (initialized) {
            error =  ResultCode.INVALID_STATE;
        } else {
            error = InitializationManager.validateRequest(InitializationManager.InitRequest.DATAFLEX_APP_STATUS);
            if (error == ResultCode.NONE) {
                if ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
                    useSmbStatsManager = Boolean.parseBoolean(value);
                } else {
                    error = ResultCode.INVALID_ARGUMENTS;
                }
            }
        }
        return error;
    }

    /**
     * Case-insensitive mapping: DEBUG to VERBOSE, ERROR to DEFAULT, NONE to SILENT; any other text
     * gives INVALID_ARGUMENTS and leaves the level unchanged.
     */
    private static ResultCode setLogLevel(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        error = InitializationManager.validateRequest(InitializationManager.InitRequest.LOG_LEVEL);
        if (error == ResultCode.NONE) {
            if ("DEBUG".equalsIgnoreCase(value)) {
                Logger.setLevel(Logger.Level.VERBOSE);
            } else if ("ERROR".equalsIgnoreCase(value)) {
                Logger.setLevel(Logger.Level.DEFAULT);
            } else if ("NONE".equalsIgnoreCase(value)) {
                Logger.setLevel(Logger.Level.SILENT);
            } else {
                error = ResultCode.INVALID_ARGUMENTS;
            }
        }
        return error;
    }

    /**
     * Returns UNKNOWN while eligibilityManager is null. Forcing can only be turned on while the
     * manager is not enabled, and turning it off is allowed even when InitializationManager
     * rejects the request, in which case NONE is returned.
     */
    private static ResultCode setForceSponsored(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        if (eligibilityManager != null) {
            // Parsed before the text is checked, so an invalid value reads as false; it is only
            // used after the text check or in the turn-off branch.
            boolean currentBool = Boolean.parseBoolean(value);
            error = InitializationManager.validateRequest(InitializationManager.InitRequest.FORCE_ELIGIBLE);
            if (error == ResultCode.NONE) {
                if ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
                    // Example: enabled and value "true" gives INVALID_STATE; enabled and value
                    // "false" clears forcing.
                    if (!eligibilityManager.isEnabled() || !currentBool) {
                        eligibilityManager.setForced(currentBool);
                    } else {
                        error = ResultCode.INVALID_STATE;
                    }
                } else {
                    error = ResultCode.INVALID_ARGUMENTS;
                }
            } else if (eligibilityManager != null && !currentBool) {
                eligibilityManager.setForced(currentBool);
                error = ResultCode.NONE;
            }
        }
        return error;
    }

    /**
     * Mirror of setForceSponsored: enabling is refused while forcing is on, so the two never both
     * get switched on here, and switching off is allowed even when InitializationManager rejects
     * the request.
     */
    private static ResultCode setSquidProxy(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        if (eligibilityManager != null) {
            boolean currentBool = Boolean.parseBoolean(value);
            error = InitializationManager.validateRequest(InitializationManager.InitRequest.USE_SQUID);
            if (error == ResultCode.NONE) {
                if ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
                    if (!eligibilityManager.isForced() || !currentBool) {
                        eligibilityManager.updateEnabled(currentBool);
                    } else {
                        error = ResultCode.INVALID_STATE;
                    }
                } else {
                    error = ResultCode.INVALID_ARGUMENTS;
                }
            } else if (eligibilityManager != null && !currentBool) {
                eligibilityManager.updateEnabled(currentBool);
                error = ResultCode.NONE;
            }
        }
        return error;
    }

    /**
     * Checks the state first, then parses. Unparsable text returns INVALID_ARGUMENTS, and so does
     * a value of zero or less, even when the state check failed. A positive value with a failed
     * state check returns that check's code. Example: "30" in an allowed state sets a 30-second
     * interval on the chosen backend.
     */
    private static ResultCode setCollectorInterval(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        error = InitializationManager.validateRequest(InitializationManager.InitRequest.STATS_COLLECTOR);
        int enteredValue = 0;

        try {
            enteredValue = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            error = ResultCode.INVALID_ARGUMENTS;
            return error;
        }

        // Picks the backend with the same precedence as resolveServices, whose call filled in only
        // that backend's field.
        if (error == ResultCode.NONE && enteredValue > 0) {
            if (useStatsManager) {
                statsManager.setIntervalSeconds(enteredValue);
            } else if (useSmbStatsManager) {
                smbStatsManager.setUploadInterval(enteredValue);
            }else {
                statsService.setUploadInterval(enteredValue);
            }
            error = ResultCode.NONE;
        } else if (enteredValue <= 0) {
            error = ResultCode.INVALID_ARGUMENTS;
        }
        return error;
    }

    /**
     * Same parsing, state and sign rules as setCollectorInterval, applied to the uploader interval
     * of the chosen backend.
     */
    private static ResultCode setUploaderInterval(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        error = InitializationManager.validateRequest(InitializationManager.InitRequest.STATS_UPLOADER);
        int enteredValue = 0;

        try {
            enteredValue = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            error = ResultCode.INVALID_ARGUMENTS;
            return error;
        }

        if (error == ResultCode.NONE && enteredValue > 0) {
            if (useStatsManager) {
                statsManager.updateUploaderInterval(enteredValue);
            } else if (useSmbStatsManager) {
                smbStatsManager.updateUploaderInterval(enteredValue);
            } else {
                statsService.updateUploaderInterval(enteredValue);
            }
            error = ResultCode.NONE;
        } else if (enteredValue <= 0) {
            error = ResultCode.INVALID_ARGUMENTS;
        }
        return error;
    }

    /**
     * Turning roaming off is always accepted; turning it on requires
     * VpnConfig.isRequireCertificate(), else INVALID_STATE. The value is stored through
     * VpnConfig.setProxyEnabled.
     */
    private static ResultCode setRoamingAllowed(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        error = InitializationManager.validateRequest(InitializationManager.InitRequest.ROAMING_ALLOWED);
        if (ResultCode.NONE == error) {
            if ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
                boolean roaming = Boolean.parseBoolean(value);

                if (VpnConfig.isRequireCertificate() || !roaming) {
                    VpnConfig.setProxyEnabled(roaming);
                } else {
                    error = ResultCode.INVALID_STATE;
                }
            } else {
                error = ResultCode.INVALID_ARGUMENTS;
            }
        }
        return error;
    }

    /**
     * Only emptiness is checked here; an empty value is rejected before InitializationManager is
     * asked.
     */
    private static ResultCode setVpnIp(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        if (TextUtils.isEmpty(value)) {
            error = ResultCode.INVALID_ARGUMENTS;
        } else {
            error = InitializationManager.validateRequest(InitializationManager.InitRequest.VPN_SERVER_IP);
            if (ResultCode.NONE == error) {
                VpnConfig.setServerHost(value);
            }
        }
        return error;
    }

    /**
     * The value must parse as an int but is stored as the original string; no range is checked
     * here.
     */
    private static ResultCode setVpnPort(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        if (TextUtils.isEmpty(value)) {
            error = ResultCode.INVALID_ARGUMENTS;
        } else {
            try {
                Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return ResultCode.INVALID_ARGUMENTS;
            }
            error = InitializationManager.validateRequest(InitializationManager.InitRequest.VPN_SERVER_PORT);
            if (ResultCode.NONE == error) {
                VpnConfig.setServerPort(value);
            }
        }
        return error;
    }

    /**
     * Any non-empty text other than a case-insensitive "true" is stored as false, and the value
     * ends up in VpnConfig.setStrictMode.
     */
    private static ResultCode setCollectNonSponsoredStats(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        if (TextUtils.isEmpty(value)) {
            error = ResultCode.INVALID_ARGUMENTS;
        } else {
            boolean nonSponsoredStatsValue;
            try {
                nonSponsoredStatsValue = Boolean.parseBoolean(value);
            } catch (NumberFormatException e) {
                return ResultCode.INVALID_ARGUMENTS;
            }

            error = InitializationManager.validateRequest(InitializationManager.InitRequest.SHOULD_COLLECT_NON_SPONSORED_STATS);
            if (ResultCode.NONE == error) {
                VpnConfig.setStrictMode(nonSponsoredStatsValue);
            }
        }
        return error;
    }

    /**
     * Stores the value through VpnConfig.setAccountName, which getAccountName reads back;
     * setVpnConfigs masks it in the log.
     */
    private static ResultCode setVpnSecret(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        error = InitializationManager.validateRequest(InitializationManager.InitRequest.VPN_SERVER_SECRET);
        if (ResultCode.NONE == error) {
            VpnConfig.setAccountName(value);
        }
        return error;
    }

    /**
     * No InitializationManager check, so it works in any state; only null is rejected.
     */
    public static ResultCode setContentIdByUid(Map<Integer, Integer> contentIdByUid) {
        ResultCode error = ResultCode.UNKNOWN;
        if (contentIdByUid == null) {
            error = ResultCode.INVALID_ARGUMENTS;
        } else {
            VpnConfig.setContentIdByUid(contentIdByUid);
            error = ResultCode.NONE;
        }
        return error;
    }

    public static ResultCode setPackageByUid(Map<Integer, String> packageByUid) {

        ResultCode error = ResultCode.UNKNOWN;
        if (packageByUid == null) {
            error = ResultCode.INVALID_ARGUMENTS;
        } else {
            VpnConfig.setPackageByUid(packageByUid);
            error = ResultCode.NONE;
        }
        return error;
    }

    /**
     * Before the first connectVpn there is no listener hub, so registration fails with
     * INVALID_STATE rather than being queued.
     */
    public static ResultCode addStateListener(StateListener listener) {
        return (connectionListener == null) ? ResultCode.INVALID_STATE : connectionListener.addListener(listener);
    }

    public static void removeStateListener(StateListener listener) {
        if (connectionListener != null) {
            // Removes from the hub's list directly; a listener that was never added is simply not
            // found.
            connectionListener.listeners.remove(listener);
        }
    }

    /**
     * IDLE when no service or controller exists; otherwise whatever the controller reports.
     */
    public static VpnState getConnectionState() {
        VpnState connectionState = VpnState.IDLE;
        FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();
        if (service != null) {
            VpnController controller = service.getController();

            if (controller != null) {
                connectionState = controller.getConnectionState();
            }
        }
        return connectionState;
    }

    /**
     * Called by the VPN service once it has made its controller, so that the state listeners
     * added before the service existed receive its states.
     */
    public static void onControllerCreated(VpnController controller) {
        if (connectionListener != null) {
            controller.addStateListener(connectionListener.stateListener);
        }
    }

    /**
     * Runs on the main thread, before the app's auth token handler, when the server answered 401
     * to the access token. The label is that token, so it is dropped (the Knox reconnect and the
     * eligibility checks wait for a new one), and a connected tunnel is closed, as its usage can no
     * longer be reported.
     */
    public static void onTokenExpired() {
        Logger.info("VpnBase", "onTokenExpired -> access token rejected, closing the tunnel");
        VpnConfig.setVpnLabel(null);
        // The ResultCode of disconnectVpn is dropped; it still goes through InitializationManager
        // and the controller's own state checks.
        if (getConnectionState() == VpnState.CONNECTED) {
            disconnectVpn();
        }
    }

    /**
     * Builds the tun interface again, so that routes or allowed apps set since it was built take
     * effect. Only a connected tunnel is rebuilt: it is disconnected and started again, since a
     * second start in a row would be dropped by the controller.
     */
    public static void updateTunnel() {
        FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();
        if (service != null) {
            VpnController controller = service.getController();
            if (controller != null && controller.isConnected()) {
                Logger.debug("VpnBase", "updateTunnel -> rebuilding the tunnel");
                controller.requestDisconnect(false);
                service.startTunnel();
            }
        }
    }

    /**
     * The handler is remembered before the state check, so removeAuthTokenHandler can later match
     * it even if it was never passed on to VpnConfig.
     */
    public static ResultCode setAuthTokenHandler(Task authToken) {
        ResultCode error = ResultCode.UNKNOWN;
        if (authToken == null) {
            error = ResultCode.INVALID_ARGUMENTS;
        } else {
            authHandler = authToken;
            error = InitializationManager.validateRequest(InitializationManager.InitRequest.SET_AUTH_TOKEN_HANDLER);

            if (error == ResultCode.NONE) {
                VpnConfig.setCallback(authToken);
            }
        }
        return error;
    }

    public static ResultCode removeAuthTokenHandler(Task authToken) {
        ResultCode error = ResultCode.UNKNOWN;

        // Matches by equals against the last handler set; authHandler is not cleared afterwards,
        // so the same handler matches again on a later call.
        if (authToken != null && authToken.equals(authHandler)) {
            error = InitializationManager.validateRequest(InitializationManager.InitRequest.REMOVE_AUTH_TOKEN_HANDLER);
            if (error == ResultCode.NONE) {
                VpnConfig.clearCallback();
            }
        } else {
            error = ResultCode.INVALID_ARGUMENTS;
        }
        return error;
    }

    public static String getServerHost() {
        return VpnConfig.getServerHost();
    }

    public static String getServerPort() {
        return VpnConfig.getServerPort();
    }

    public static String getAccountName() {
        return VpnConfig.getAccountName();
    }

    /**
     * Accepts only a case-insensitive "true" or "false" and stores it with VpnConfig.setVerbose,
     * the same setting as setVerbose but behind a state check.
     */
    private static ResultCode setLollipopOs(String value) {
        ResultCode error = ResultCode.UNKNOWN;
        error = InitializationManager.validateRequest(InitializationManager.InitRequest.LOLLIPOP_OS);

        if (ResultCode.NONE == error) {
            if ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
                VpnConfig.setVerbose(Boolean.parseBoolean(value));
            } else {
                error = ResultCode.INVALID_ARGUMENTS;
            }
        }
        return error;
    }

    public static boolean isEligibilityEnabled() {
        return eligibilityEnabled;
    }

    /**
     * Set state code.
     */
    public static void setStateCode(int stateCode) {
        VpnConfig.setStateCode(stateCode);
    }

    /**
     * No state check and no validation of the entries; updateTunnel rebuilds a connected tunnel so
     * new routes take effect.
     */
    public static ResultCode setRoutes(List<String> routesList) {
        ResultCode error = ResultCode.UNKNOWN;
        if (routesList == null) {
            error = ResultCode.INVALID_ARGUMENTS;
        } else {
            VpnConfig.setRoutes(routesList);
            error = ResultCode.NONE;
        }
        return error;
    }

    /**
     * A value equal to the current default gives INVALID_ARGUMENTS, so only real changes get
     * through. With no eligibility manager it returns UNKNOWN and the default is not changed.
     * Example: default true, value false, manager present: the default becomes false and the
     * manager switches mode.
     */
    private static ResultCode setEligibility(boolean value) {
        ResultCode error = ResultCode.UNKNOWN;
        if (value == eligibilityDefault) {
            error = ResultCode.INVALID_ARGUMENTS;
        } else if (eligibilityManager == null) {
            error = ResultCode.UNKNOWN;
        } else {
            Logger.info("VpnBase", "Setting Eligibility called:" + value);
            eligibilityDefault = value;
            Logger.debug("VpnBase", "Setting Eligibility in Eligibility manager.");
            eligibilityManager.setEligibilityMode(value);
            error = ResultCode.NONE;
        }
        return error;
    }

    /**
     * Starts from NONE, so every path returns NONE except a request that equals the current static
     * flag, which returns INVALID_ARGUMENTS. The static flag is updated even when the manager
     * instance does not exist yet.
     */
    private static ResultCode setStatsCollection(boolean value) {
        ResultCode error = ResultCode.NONE;

        if (useStatsManager) {
            if (value == StatsUploadManager.isStatsEnabled()) {
                error = ResultCode.INVALID_ARGUMENTS;
            } else {
                Logger.info("VpnBase", "Vpnbase StatsCollector called:" + value);
                // Stored on the class, so the choice stands before connectVpn has fetched an
                // instance; the instance, when present, is switched as well.
                StatsUploadManager.setStatsEnabled(value);
                if (statsManager != null) {
                    statsManager.setEnabled(value);
                    error = ResultCode.NONE;
                }
            }
        } else if (useSmbStatsManager) {
            if (value == SmbStatsUploadManager.isEnabled()) {
                error = ResultCode.INVALID_ARGUMENTS;
            } else {
                Logger.info("VpnBase", "Vpnbase StatsCollector called:" + value);
                SmbStatsUploadManager.setEnabled(value);
                if (smbStatsManager != null) {
                    smbStatsManager.setCollecting(value);
                    error = ResultCode.NONE;
                }
            }
        } else {
            // With StatsUploadService as the backend, collection is not switched here and the
            // value is ignored.
            if (statsService != null) {
                error = ResultCode.NONE;
            }
        }
        return error;
    }

    /**
     * Stop Vpn Service.
     */
    public static void stopService(Context context) {
        context.stopService(new Intent(context, FreewayDataflexEnterpriseVpnService.class));
    }

    /**
     * Save vpn label.
     *
     * @param label vpn label
     */
    public static void setVpnLabel(String label) {
        VpnConfig.setVpnLabel(label);
    }

    public static void setRunning(boolean running) {
        VpnConfig.setRunning(running);
    }

    public static void setVerbose(boolean verbose) {
        VpnConfig.setVerbose(verbose);
    }

    /**
     * Takes effect at once for the interval setters and setStatsCollection, but the matching
     * backend field is only fetched at the next resolveServices.
     */
    public static void setUseStatsManager(boolean value) {
        useStatsManager = value;
    }

    public static void setHttps(boolean value) {
        Logger.info("VpnBase", "vpn base setHttps:v1 " + value);
        ApiSettings.setHttps(value);
    }

    public static void mergeProfiles(Map<String, UsageSession> profiles) {
        VpnConfig.mergeProfiles(profiles);
    }

    public static Map<String, UsageSession> getProfiles() {
        return VpnConfig.getProfiles();
    }

    public static void setCampaignIdByContentId(Map<Integer, Integer> campaignIdByContentId) {
        VpnConfig.setCampaignIdByContentId(campaignIdByContentId);
    }

    public static void addUsageListener(UsageListener listener) {
        UsageTracker.addListener(listener);
    }

    public static void setLastActivity(long time) {
        VpnConfig.setLastActivity(time);
    }

    /**
     * Clears stored usage and nulls the profile, uid and campaign maps and counters; the label
     * survives unless cleanLabel is true.
     */
    public static void resetAll(Context context, boolean cleanLabel) {
        UsageTracker.clearUsageData(context);
        VpnConfig.mergeProfiles(null);
        VpnConfig.setContentIdByUid(null);
        VpnConfig.setPackageByUid(null);
        VpnConfig.resetCounters();
        VpnConfig.setCampaignIdByContentId(null);
        if (cleanLabel) {
            VpnConfig.setVpnLabel(null);
        }
    }

    public static long getUsedData(Context context, int profileId) {
        return UsageTracker.getUsedData(context, profileId);
    }

    public static long updateUsedData(Context context, int profileId, long values) {
        return UsageTracker.updateUsedData(context, profileId, values);
    }

    /**
     * Reads the stored long under a key built from the profile id, for example "server_7" for
     * profile 7.
     */
    public static long getServerData(Context context, int profileId) {
        return UsageStore.getInstance(context).getLong("server_" + profileId);
    }

    public static void putElapsed(int profileId, long value) {
        VpnConfig.putElapsed(profileId, value);
    }

    public static void setTunnelReady(boolean ready) {
        VpnConfig.setTunnelReady(ready);
    }

    public static void setTunnelId(String tunnelId) {
        VpnConfig.setTunnelId(tunnelId);
    }

    public static void setSession(String sessionId, boolean use) {
        VpnConfig.setSession(sessionId, use);
    }
    /**
     * Holds whatever was last passed to setSettings, null until then; nothing else in this class
     * reads or writes it.
     */
    public static VpnSettings getSettings() {
        return settings;
    }

    public static void setSettings(VpnSettings vpnSettings) {
        settings = vpnSettings;
    }
}
