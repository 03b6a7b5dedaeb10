/*
 * Provides the SDK's static entry points, with all state held in static fields shared by every
 * caller. initialize checks its arguments, sets up the shared service objects once through a
 * service locator, applies any pending API endpoint override, and submits a background init
 * request whose Future is handed to the caller's callback. Starting or stopping sponsorship,
 * registering a listener and closing each ask InitStateTracker first and move it to a new state on
 * success, so calls must come in the order that tracker allows. applySettings sends named debug
 * and test values to the logger, endpoints, FreewayConfig, carrier info and the eligibility
 * manager.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.core.lib.app.ContextProvider;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.NetworkStateChecker;
import com.meltario.freeway.android.CarrierInfo;
import com.meltario.freewaysdk.android.api.ApiEndpoints;
import com.meltario.freewaysdk.android.api.SdkInitializer;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.FreewayConfig;
import com.meltario.freewaysdk.android.base.InitStateTracker;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;

/**
 * Main interface to the FreewaySDK
 */
public class Session
{
    /**
     * Lookup service objects
     */
    private static ConfigStore settings;
    /**
     * Filled by initDependencies on the first initialize call whose arguments pass validation, and
     * null before that; never reset by close.
     */
    private static DomainCacheManager domainCache;
    /**
     * Used by nearly every public method; several of them test it for null because it stays unset
     * until the first valid initialize call.
     */
    private static EligibilityManager eligibilityManager;
    /**
     * Turned back on by close through setEnabled(true).
     */
    private static StatsManager statsManager;

    /**
     * The context from the most recent initialize call that passed argument validation. The
     * roaming branch of applySettings reads it to reach the network checker.
     */
    private static Context context;

    /**
     * Tags used in SDK logs
     */
    final static String logTag = BuildInfo.userAgent + StringUtils.resolveString("");
    /**
     * Tag for log lines about the Future returned by the background init request.
     */
    private final static String futureLogTag =
        BuildInfo.userAgent + EligibilityCallback.class.getSimpleName();

    // Tracks whether or not the SDK services have been set up
    private static boolean initialized = false;

    // Set when the API server endpoint was overridden through the settings
    private static boolean endpointDirty;

    /**
     * Holds the latest boolean given to its applySettings entry. The same value is also passed to
     * the eligibility manager when one exists.
     */
    static boolean forceEligible;
    /**
     * Same pattern as forceEligible, for the other applySettings entry that feeds a second enable
     * setter on the eligibility manager.
     */
    static boolean forceIneligible;

    // Set the default log level and load the shared native library
    static {
        // Runs once when the class loads, before any static method, so ERROR is the level in
        // effect until a log level file or setting changes it.
        Logger.setLevel(LogLevel.ERROR);
        Logger.debug(logTag, "");
        // nativeSetLogLevel needs this library. Loading it here guarantees it is present before
        // setLogLevel can run.
        System.loadLibrary("");
    }

    /**
     * ContextProvider is set up before the registrar is registered, and every lookup comes after
     * registration. Otherwise the service getters would run before anything was registered to
     * supply them.
     */
    private static void initDependencies(Context context) {
        ContextProvider.init(context);

        // Initialize classes used by the SDK to lookup and manage services
        ServiceLocator.register(new ServiceRegistrar(context));
        eligibilityManager = ServiceLocator.get(EligibilityManager.class);
        settings = ServiceLocator.get(ConfigStore.class);
        domainCache = ServiceLocator.get(DomainCacheManager.class);
        statsManager = ServiceLocator.get(StatsManager.class);
    }

    /**
     * Lets a plain file on external storage change the log level during each initialize call,
     * before arguments are checked. If the file is absent the level stays unchanged. Any exception
     * is logged and swallowed, so initialize always goes on.
     */
    private static void loadLogLevelFile() {
        File file = null;
        FileInputStream fileInputStream = null;
        BufferedReader bufferedReader = null;

        try {
            // The path is the external storage root plus a resolved file name.
            file = new File(Environment.getExternalStorageDirectory() + StringUtils.resolveString(""));
            if (file != null && file.exists()) {
                fileInputStream = new FileInputStream(file);
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                if (bufferedReader != null) {
                    // Only the first line is read. Its text is matched against three names mapping
                    // to NONE, ERROR and DEBUG.
                    String logLevelText = bufferedReader.readLine();
                    // ERROR is the fallback when the line matches none of the names.
                    LogLevel logLevel = LogLevel.ERROR;
                    if (logLevelText.equals("")) {
                        logLevel = LogLevel.NONE;
                    }
                    else if (logLevelText.equals("")) {
                        logLevel = LogLevel.ERROR;
                    }
                    else if (logLevelText.equals("")) {
                        logLevel = LogLevel.DEBUG;
                    }

                    // setLogLevel updates both the Java logger and the native side. The
                    // confirmation log only follows a NONE result.
                    ErrorCode resultCode = setLogLevel(logLevel);
                    if (resultCode == ErrorCode.NONE) {
                        Log.i(logTag, logLevel + " " + StringUtils.resolveString(""));
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.logException(e);
        }

        finally {
            // Closing the BufferedReader also closes the InputStreamReader and FileInputStream it
            // wraps.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Initialize the SDK using a session key. The session request will be performed in the
     * background and an {@link EligibilityCallback} will be called when the request completes.
     *
     * @param apiKey
     * The session key
     * @param sessionId
     * Identifier for a session
     * @param callback
     * Required instance of an EligibilityCallback. Callbacks will be invoked when the request completes
     * @param context
     * Required context.
     * @return corresponding ErrorCode.
     */

    public static ErrorCode initialize(String apiKey, String sessionId, EligibilityCallback callback,
                                        Context context) {
        // Delegates with a null device identifier.
        return initialize(apiKey, sessionId, null, callback, context);
    }

    /**
     * Initialize the SDK using a session key. The session request will be performed in the
     * background and an {@link EligibilityCallback} will be called when the request completes.
     *
     * @param apiKey
     * The session key
     * @param sessionId
     * Identifier for a session
     * @param deviceId
     * Optional device identifier
     * @param callback
     * Required instance of an EligibilityCallback. Callbacks will be invoked when the request completes
     * @param context
     * Required context.
     * @return corresponding ErrorCode.
     */

    public static ErrorCode initialize(String apiKey, String sessionId, String deviceId,
                                        EligibilityCallback callback, Context context) {
        // Start time for the whole call. Each exit path logs its elapsed time from this value.
        long initStartMillis = System.currentTimeMillis();

        // Runs before validation, so a log level file takes effect even when the arguments are
        // rejected.
        loadLogLevelFile();

        Logger.debug(logTag, "", " " + initStartMillis);

        // Keep the API key out of the logs
        String loggedApiKey = TextUtils.isEmpty(apiKey) ? apiKey : "****";

        // Logs the received arguments with the key masked and the callback and context shown only
        // by class name.
        String methodParams = String.format(
                StringUtils.resolveString(""),
                loggedApiKey,
                sessionId,
                deviceId,
                (callback == null) ? null : callback.getClass().getName(),
                (context == null) ? null : context.getClass().getName());
        Logger.debug(logTag, "", methodParams);

        // Ensure the callback, context and apiKey were provided
        ErrorCode resultCode = null;
        // Validation happens before any service or state is touched. A rejected call leaves
        // initialized, the stored context and the tracker unchanged.
        if (callback == null || context == null || TextUtils.isEmpty(apiKey)) {
            long endTime = System.currentTimeMillis();

            Logger.debug(logTag, "", " " + endTime);

            // Missing argument, return invalid argument error
            Logger.debug(logTag, "", StringUtils.formatElapsed(endTime - initStartMillis));

            // The same argument summary, now including the returned code.
            methodParams = String.format(
                    StringUtils.resolveString(""),
                    loggedApiKey,
                    sessionId,
                    deviceId,
                    (callback == null) ? null : callback.getClass().getName(),
                    (context == null) ? null : context.getClass().getName(),
                    ErrorCode.INVALID_ARGUMENT);

            Logger.debug(logTag, "", methodParams);

            return ErrorCode.INVALID_ARGUMENT;
        }

        // Services and the WebChromeClient are set up only once per process. Later calls reuse the
        // same objects, even after close, because close does not clear this flag.
        if (!initialized) {
            // Initialize classes used by the SDK to lookup and manage services
            initDependencies(context);
            enableWebChromeClient(context);
            // Set before the connectivity check, so an offline failure after this still counts as
            // initialized.
            initialized = true;
        }

        // Save the context for later use after initialize
        Session.context = context;

        long startTime = System.currentTimeMillis();
        // Offline devices return DEVICE_OFFLINE without submitting a request. The services set up
        // above stay in place for the next attempt.
        if (NetworkStateChecker.isConnected() == false) {
            long endTime = System.currentTimeMillis();

            Logger.debug(logTag, "", " " + endTime);

            Logger.error(logTag, "", ErrorCode.DEVICE_OFFLINE.toString());

            Logger.debug(logTag, "", StringUtils.formatElapsed(endTime - initStartMillis));

            methodParams = String.format(
                    StringUtils.resolveString(""),
                    loggedApiKey,
                    sessionId,
                    deviceId,
                    (callback == null) ? null : callback.getClass().getName(),
                    (context == null) ? null : context.getClass().getName(),
                    ErrorCode.DEVICE_OFFLINE);

            Logger.debug(logTag, "", methodParams);

            return ErrorCode.DEVICE_OFFLINE;
        }

        // Reset the stored config when the API endpoint was overridden
        if (endpointDirty) {
            // endpointDirty is set when applySettings overrides the API host. The stored endpoint
            // is compared with the host ApiEndpoints now reports, ignoring case.
            String configEndpoint = settings.getString(ConfigStore.ConfigKey.API_SERVER_ENDPOINT);
            String localEndpoint = ApiEndpoints.getApiHost();
            boolean equal = localEndpoint.equalsIgnoreCase(configEndpoint);
            if (!equal) {
                // On a mismatch the whole config store is cleared, so cached values from the old
                // server are not reused. The new host is then saved, and the flag is lowered only
                // on this path. If the hosts already match, endpointDirty stays true and the
                // comparison runs again on the next call.
                settings.clear();
                endpointDirty = false;
                settings.set(ConfigStore.ConfigKey.API_SERVER_ENDPOINT, ApiEndpoints.getApiHost());
            }
        }

        long endTime = System.currentTimeMillis();
        Logger.debug(logTag, "", StringUtils.formatElapsed(endTime - startTime));

        // Don't initialize unless we are in the proper state
        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
        if (resultCode == ErrorCode.NONE) {
            // The state moves to INITIALIZING before the request is submitted, so a second
            // initialize during the request is checked against that state.
            InitStateTracker.setState(InitStateTracker.InitState.INITIALIZING);

            // Start the initialization request in the background
            SdkInitializer sdkInitializer = new SdkInitializer(callback, initStartMillis);
            // The Future may be null. The log below records that case, and the callback receives
            // whatever value start returned.
            Future future = sdkInitializer.start(apiKey, sessionId, deviceId);
            Logger.debug(futureLogTag, "", String.format(
                    StringUtils.resolveString(""),
                    (future == null) ? null : StringUtils.resolveString("")));

            endTime = System.currentTimeMillis();
            Logger.debug(logTag, "", " " + endTime);
            Logger.debug(logTag, "", " " + (endTime - initStartMillis));

            // Hands the caller the Future so it can track or cancel the request.
            callback.onTaskSubmitted(future);
            Logger.debug(futureLogTag, "", String.format(
                    StringUtils.resolveString(""),
                    (future == null) ? null : StringUtils.resolveString("")));
        }

        endTime = System.currentTimeMillis();
        Logger.debug(logTag, "", " " + endTime);
        Logger.debug(logTag, "", StringUtils.formatElapsed(endTime - initStartMillis));

        // The final argument summary, logged together with the code being returned.
        methodParams =
                String.format(
                        StringUtils.resolveString(""),
                        loggedApiKey,
                        sessionId,
                        deviceId,
                        (callback == null) ? null : callback.getClass().getName(),
                        (context == null) ? null : context.getClass().getName(), resultCode);

        Logger.debug(logTag, "", methodParams);

        return resultCode;
    }

    /**
     * Runs only during the first valid initialize call. Changing webChromeEnabled through
     * applySettings after that has no effect.
     */
    private static void enableWebChromeClient(Context context) {
        // On Lollipop and later, attach a WebChromeClient to a throwaway WebView
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            && webChromeEnabled){
            // The WebView is not stored anywhere. It exists only to have a WebChromeClient
            // attached.
            WebView tempWebView = new WebView(context);
            tempWebView.setWebChromeClient(new WebChromeClient());
        }
    }

    /**
     * This method stops sponsorship and tears down the SDK services.
     *
     * @return corresponding ErrorCode.
     */
    public static ErrorCode close() {
        // Entry log for close.
        Logger.debug(logTag, "", String.format(StringUtils.resolveString("")));

        long startTime = System.currentTimeMillis();

        // stops the session if it is still active
        stopSponsorship(false);

        // Tear down class instances
        ErrorCode resultCode = InitStateTracker.check(InitStateTracker.SdkAction.CLOSE);
        if (resultCode == ErrorCode.NONE) {
            // Teardown is skipped when initialize never set up the services, but the tracker is
            // still reset below.
            if (eligibilityManager != null) {
                eligibilityManager.stop(null);
                domainCache.stop();
                // Force-eligible mode is cleared and stats are turned back on, so a later session
                // starts without leftover test overrides.
                eligibilityManager.clearForceEligible();
                statsManager.setEnabled(true);
            }

            // After this reset the state only changes again through initialize. The service
            // objects are kept for reuse.
            InitStateTracker.setState(InitStateTracker.InitState.UNIITIALIZED);
            Logger.debug(logTag, "");
        }

        long endTime = System.currentTimeMillis();
        Logger.debug(logTag, "", StringUtils.formatElapsed(endTime - startTime));

        Logger.debug(logTag, "", "" + String.format(StringUtils.resolveString(""), resultCode));
        return resultCode;
    }

    /**
     * Signal Freeway SDK to start Sponsored data.
     *
     * @return corresponding ErrorCode.
     */
    public static ErrorCode startSponsorship() {
        // Entry log for the public start call.
        Logger.debug(logTag, "", "" + String.format(StringUtils.resolveString("")));

        // The public call never forces, so the tracker's START_SPONSORSHIP check always applies.
        ErrorCode resultCode = startSponsorshipChecked(false);

        Logger.debug(logTag, "", "" + String.format(StringUtils.resolveString(""), resultCode));
        return resultCode;
    }

    /**
     * forceEnable skips the state gate and asks the eligibility manager to start anyway. A forced
     * start does not change the tracker state and posts no session state. Callers must make sure
     * initialize has run, because the manager is used here without a null check.
     */
    protected static ErrorCode startSponsorshipChecked(boolean forceEnable) {
        long startTime = System.currentTimeMillis();

        ErrorCode resultCode = InitStateTracker.check(InitStateTracker.SdkAction.START_SPONSORSHIP);
        if (resultCode == ErrorCode.NONE || forceEnable) {
            // The manager's code replaces the tracker's code, so the return value reflects the
            // start attempt itself.
            resultCode = eligibilityManager.startSponsorship();
            if (resultCode == ErrorCode.NONE && forceEnable == false) {
                InitStateTracker.setState(InitStateTracker.InitState.START_SPONSORSHIP);
                // The tracker is updated before the session state is posted, and only for an
                // unforced start that the manager accepted.
                triggerSponsorshipAction(EligibilityManager.SessionState.START);
                Logger.debug(logTag, "");
            }
        }

        long endTime = System.currentTimeMillis();
        Logger.debug(logTag, "", StringUtils.formatElapsed(endTime - startTime));

        return resultCode;
    }

    /**
     * Signal the Freeway SDK to stop Sponsored data.
     *
     * @param endSession
     * Passed on to the eligibility manager when stopping
     *
     * @return corresponding ErrorCode.
     */
    public static ErrorCode stopSponsorship(boolean endSession) {
        // Entry log recording the endSession flag.
        Logger.debug(logTag, "", "" + String.format(StringUtils.resolveString(""),
                Boolean.valueOf(endSession)));

        // Public stops are never forced, so the tracker's STOP_SPONSORSHIP check always applies.
        ErrorCode resultCode = stopSponsorshipChecked(endSession, false);

        Logger.debug(logTag, "", "" + String.format(StringUtils.resolveString(""),
                Boolean.valueOf(endSession), resultCode));
        return resultCode;
    }

    /**
     * Mirrors startSponsorshipChecked. forceDisable skips the state gate and is also passed on to
     * the manager. Only unforced, successful stops update the tracker and post the STOP session
     * state. Like the start path, it needs initialize to have set the manager.
     */
    protected static ErrorCode stopSponsorshipChecked(boolean endSession, boolean forceDisable) {
        long startTime = System.currentTimeMillis();

        ErrorCode resultCode = InitStateTracker.check(InitStateTracker.SdkAction.STOP_SPONSORSHIP);
        if (resultCode == ErrorCode.NONE || forceDisable) {
            // endSession is passed through unchanged. close always passes false.
            resultCode = eligibilityManager.stopSponsorship(endSession, forceDisable);
            if (resultCode == ErrorCode.NONE && forceDisable == false) {
                InitStateTracker.setState(InitStateTracker.InitState.STOP_SPONSORSHIP);
                triggerSponsorshipAction(EligibilityManager.SessionState.STOP);
                Logger.debug(logTag, "");
            }
        }

        long endTime = System.currentTimeMillis();
        Logger.debug(logTag, "", StringUtils.formatElapsed(endTime - startTime));

        return resultCode;
    }



    /**
     * Obtain the status of eligibility.
     *
     * @return Eligibility status. Log file will indicate failures
     */
    public static EligibilityStatus getEligibility() {
        // Entry log for the eligibility query.
        Logger.debug(logTag, "", "" + String.format(StringUtils.resolveString("")));

        long startTime = System.currentTimeMillis();
        // Returned when initialize has never set up the manager.
        EligibilityStatus state = EligibilityStatus.INELIGIBLE_UNKNOWN;

        if (eligibilityManager != null) {
            // The manager's answer is returned as is, so a null from the manager reaches the
            // caller as null rather than the default.
            state = eligibilityManager.getState();
            if (state != null) {
                Logger.debug(logTag, "", state.toString());
            }
        }

        long endTime = System.currentTimeMillis();
        Logger.debug(logTag, "", StringUtils.formatElapsed(endTime - startTime));

        Logger.debug(logTag, "", "" + String.format(StringUtils.resolveString(""), state));

        return state;
    }

    /**
     * Register a listener class to receive eligibility updates.
     *
     * @param listener
     * Listener class to receive updates
     *
     * @return corresponding ErrorCode.
     */
    public static ErrorCode registerListener(EligibilityListener listener) {
        // Entry log showing only the listener's class name.
        Logger.debug(logTag, "", String.format(
                StringUtils.resolveString(""),
                listener != null ? listener.getClass().getName() : null));

        long startTime = System.currentTimeMillis();

        // A null listener returns INVALID_ARGUMENT without asking the tracker.
        ErrorCode resultCode = ErrorCode.INVALID_ARGUMENT;

        if (listener != null) {
            // The tracker's REGISTER check gates registration. Any refusal is reported as
            // INVALID_STATE, whatever code the tracker gave.
            resultCode = InitStateTracker.check(InitStateTracker.SdkAction.REGISTER);
            if (resultCode == ErrorCode.NONE) {
                Logger.debug(logTag, "", listener.getClass().getName());
                // The listener is handed to the manager, which keeps it for eligibility updates.
                eligibilityManager.setEligibilityListener(listener);
            } else {
                resultCode = ErrorCode.INVALID_STATE;
            }
        }

        long endTime = System.currentTimeMillis();
        Logger.debug(logTag, "", StringUtils.formatElapsed(endTime - startTime));

        Logger.debug(logTag, "", String.format(StringUtils.resolveString(""),
                listener != null ? listener.getClass().getName() : null,
                resultCode));
        return resultCode;
    }


    /**
     * Apply debug or test settings specified in a list of name/value pairs.
     *
     * @param settingList
     * ArrayList of parameters
     *
     * @return ErrorCode defined in com.meltario.freewaysdk
     */
    public static ErrorCode applySettings(ArrayList<BasicNameValuePair> settingList) {
        // Entry log listing the pairs received, or null when no list was given.
        Logger.debug(logTag, "", String.format(
                StringUtils.resolveString(""),
                settingList != null ? Arrays.asList(settingList) : null));

        // Stays INVALID_ARGUMENT for a null list. An empty list returns NONE, because the loop
        // never runs.
        ErrorCode resultCode = ErrorCode.INVALID_ARGUMENT;

        if (settingList != null) {
            long startTime = System.currentTimeMillis();
            // Pairs are handled in list order. Branches that run a state check assign its result
            // to this variable, so the returned code is whatever the last assignment left.
            resultCode = ErrorCode.NONE;

            Iterator<BasicNameValuePair> settingsIter = settingList.iterator();
            while (settingsIter.hasNext()) {
                BasicNameValuePair pair = settingsIter.next();
                // A null pair stops the loop, and the pairs after it are not applied.
                if (pair == null) {
                    resultCode = ErrorCode.INVALID_ARGUMENT;
                    break;
                }

                String name = pair.getName();
                if (TextUtils.isEmpty(name) == false) {
                    // Get the debug mode and apply it
                    if (name.equals(StringUtils.resolveString(""))) {
                        String logLevelText = pair.getValue();
                        if (TextUtils.isEmpty(logLevelText) == false) {
                            // The value is uppercased with an English locale before matching, so
                            // any letter case is accepted.
                            logLevelText = logLevelText.toUpperCase(Locale.ENGLISH);

                            LogLevel logLevel = LogLevel.ERROR;
                            if (logLevelText.equals(StringUtils.resolveString(""))) {
                                logLevel = LogLevel.NONE;
                            } else if (logLevelText.equals(StringUtils.resolveString(""))) {
                                logLevel = LogLevel.ERROR;
                            } else if (logLevelText.equals(StringUtils.resolveString(""))) {
                                logLevel = LogLevel.DEBUG;
                            } else {
                                // An unrecognised level is reported as INVALID_ARGUMENT, but
                                // setLogLevel below still runs with the ERROR fallback.
                                Logger.error(logTag, "", logLevelText);
                                resultCode = ErrorCode.INVALID_ARGUMENT;
                            }

                            setLogLevel(logLevel);
                        } else {
                            Logger.error(logTag, "", logLevelText);
                            resultCode = ErrorCode.INVALID_ARGUMENT;
                        }
                    }

                    // Force eligibility, allowed only in a matching environment mode unless disabling
                    else if (name.equals(StringUtils.resolveString(""))) {
                        // Boolean.parseBoolean gives true only for "true" in any letter case.
                        // Anything else, including null, turns the force off.
                        boolean enabled = Boolean.parseBoolean(pair.getValue());

                        // Both the tracker check and a non-null config store are needed before the
                        // environment mode can be read.
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.FORCE_ELIGIBLE);
                        if (resultCode == ErrorCode.NONE && settings != null) {
                            String environmentMode = settings.getString(ConfigStore.ConfigKey.ENVIRONMENT_MODE);
                            // Because && binds tighter than ||, the manager must exist, and then
                            // either the environment mode is non-empty and matches the resolved
                            // name, or the request is to disable. For example, a false value is
                            // applied in any environment once the manager exists.
                            if (eligibilityManager != null && (TextUtils.isEmpty(environmentMode) == false
                                    && environmentMode.toUpperCase(Locale.ENGLISH)
                                    .equals(StringUtils.resolveString("")) || !enabled)) {
                                eligibilityManager.setForceEligible(enabled);
                            }

                            else {
                                resultCode = ErrorCode.INVALID_STATE;
                            }
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_STATE;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        // Overriding the API host is only allowed when the tracker would accept
                        // INITIALIZE.
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE) {
                            String value = pair.getValue();
                            if (TextUtils.isEmpty(value) == false) {
                                // The value is lowercased and has a resolved fragment removed. If
                                // a marker is found, only the text from three characters past the
                                // start of that marker onward is kept, then whitespace is trimmed.
                                value = value.toLowerCase().replace("", "");
                                int pos = value.indexOf("");
                                if (pos != -1) {
                                    value = value.substring(pos + 3);
                                }
                                if (TextUtils.isEmpty(value) == false) {
                                    value = value.trim();
                                }
                            }

                            // A null or empty value is passed on unchanged. endpointDirty makes
                            // the next initialize compare this host with the stored one.
                            ApiEndpoints.setOverrideHost(value);
                            endpointDirty = true;
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_STATE;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        boolean enabled = Boolean.parseBoolean(pair.getValue());

                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.FORCE_ROAMING);
                        if (resultCode == ErrorCode.NONE) {
                            // Roaming is read through the stored context. That context is only set
                            // once initialize has accepted its arguments.
                            boolean isRoaming = NetworkStateChecker.getInstance(context).isRoaming();
                            // Enabling is accepted only while the device is roaming. Disabling is
                            // accepted whenever the manager exists.
                            if (eligibilityManager != null && (isRoaming || !enabled)) {
                                eligibilityManager.setNetworkMonitoring(enabled);
                            }

                            else {
                                Logger.error(logTag, "", name);
                                resultCode = ErrorCode.INVALID_STATE;
                            }
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_STATE;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        // Gated like the other pre-initialize settings. The value is kept in
                        // forceEligible even when there is no manager to forward it to.
                        boolean enabled = Boolean.parseBoolean(pair.getValue());
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE){
                            forceEligible = enabled;
                            if (eligibilityManager != null) {
                                eligibilityManager.setAttEnabled(forceEligible);
                            }
                        } else {
                            resultCode = ErrorCode.INVALID_STATE;
                            Logger.error(logTag, "", name);
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        // Same handling as the previous entry, stored in forceIneligible.
                        boolean enabled = Boolean.parseBoolean(pair.getValue());
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE){
                            forceIneligible = enabled;
                            if (eligibilityManager != null) {
                                eligibilityManager.setVerizonEnabled(forceIneligible);
                            }
                        } else {
                            resultCode = ErrorCode.INVALID_STATE;
                            Logger.error(logTag, "", name);
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE) {
                            String value = pair.getValue();
                            if (TextUtils.isEmpty(value) == false) {
                                // Uses the same normalisation as the API host override before
                                // setting the override path.
                                value = value.toLowerCase().replace("", "");
                                int pos = value.indexOf("");
                                if (pos != -1) {
                                    value = value.substring(pos + 3);
                                }
                                if (TextUtils.isEmpty(value) == false) {
                                    value = value.trim();
                                }
                            }
                            // Unlike the host override, this does not set endpointDirty, so the
                            // stored config is not cleared because of a path change.
                            ApiEndpoints.setOverridePath(value);
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_STATE;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE) {
                            // The raw value is passed without normalisation.
                            FreewayConfig.setApiHost(pair.getValue());
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_STATE;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE) {
                            String value = pair.getValue();
                            if (TextUtils.isEmpty(value) == false) {
                                // Uses the same lowercase, fragment-strip, marker-skip and trim
                                // steps as the API host branch.
                                value = value.toLowerCase().replace("", "");
                                int pos = value.indexOf("");
                                if (pos != -1) {
                                    value = value.substring(pos + 3);
                                }
                                if (TextUtils.isEmpty(value) == false) {
                                    value = value.trim();
                                }
                            }
                            FreewayConfig.setAttHost(value);
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_STATE;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE) {
                            String value = pair.getValue();
                            // A port is parsed only when the value is non-empty and all digits.
                            // Anything else is reported as INVALID_ARGUMENT and leaves the port
                            // unchanged.
                            if (TextUtils.isEmpty(value) == false && TextUtils.isDigitsOnly(value)) {
                                FreewayConfig.setCspPort(Integer.parseInt(value));
                            } else {
                                Logger.error(logTag, "", name);
                                resultCode = ErrorCode.INVALID_ARGUMENT;
                            }
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_STATE;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE) {
                            String value = pair.getValue();
                            if (TextUtils.isEmpty(value) == false) {
                                value = value.toLowerCase().replace("", "");
                                int pos = value.indexOf("");
                                if (pos != -1) {
                                    value = value.substring(pos + 3);
                                }

                                if (TextUtils.isEmpty(value) == false) {
                                    value = value.trim();
                                }
                            }

                            // The host is normalised like the other host branches before it is
                            // stored.
                            FreewayConfig.setCspHost(value);
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_STATE;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE) {
                            String value = pair.getValue();
                            // Same digits-only rule as the other port settings.
                            if (TextUtils.isEmpty(value) == false && TextUtils.isDigitsOnly(value)) {
                                FreewayConfig.setAttPort(Integer.parseInt(value));
                            } else {
                                Logger.error(logTag, "", name);
                                resultCode = ErrorCode.INVALID_ARGUMENT;
                            }
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_STATE;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        // This branch has no state check, so a carrier can be chosen before
                        // initialize.
                        String value = pair.getValue();
                        // A missing or non-numeric value is out of range, so it is refused below.
                        int selectedCarrier = (TextUtils.isEmpty(value) == false && TextUtils.isDigitsOnly(value))
                                ? Integer.parseInt(value) : -1;

                        // The previous carrier is kept so the refresh below runs only when the
                        // choice actually changes.
                        CarrierInfo.Carrier lastCarrier = CarrierInfo.getCarrier();
                        if (selectedCarrier > (CarrierInfo.Carrier.NONE.ordinal() -1) && selectedCarrier <= CarrierInfo.Carrier.TMOBILE.ordinal()) {
                            // The switch maps the numbers 0 to 3 to fixed carrier constants.
                            // Default falls back to NONE, though the range check above makes it
                            // unreachable here.
                            switch(selectedCarrier) {
                                case 0:
                                    CarrierInfo.setCarrier(CarrierInfo.Carrier.NONE);
                                    break;
                                case 1:
                                    CarrierInfo.setCarrier(CarrierInfo.Carrier.ATT);
                                    break;
                                case 2:
                                    CarrierInfo.setCarrier(CarrierInfo.Carrier.ORANGE);
                                    break;
                                case 3:
                                    CarrierInfo.setCarrier(CarrierInfo.Carrier.TMOBILE);
                                    break;
                                default:
                                    CarrierInfo.setCarrier(CarrierInfo.Carrier.NONE);
                                    break;
                            }

                            // Refresh the network state when the simulated carrier changed
                            if (InitStateTracker.check(InitStateTracker.SdkAction.SIMULATION) == ErrorCode.NONE
                                && eligibilityManager != null
                                && lastCarrier != CarrierInfo.getCarrier()) {
                                eligibilityManager.refreshNetworkState();
                            }
                        } else {
                            resultCode = ErrorCode.INVALID_ARGUMENT;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        // A failed state check here is reported as INVALID_ARGUMENT, not
                        // INVALID_STATE.
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE) {
                            String value = pair.getValue();
                            if (TextUtils.isEmpty(value) == false) {
                                // An empty value is ignored and the result stays NONE, taken from
                                // the state check.
                                FreewayConfig.setProduction(Boolean.parseBoolean(value));
                            }
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_ARGUMENT;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        // Reset eligibility when the carrier list changed and the SDK is ready
                        if (CarrierManager.setCarrierConfig(pair.getValue())) {
                            // Eligibility is reset only when the tracker reports ready and a
                            // manager exists. Before that, the new carrier config just waits until
                            // it is used.
                            if (InitStateTracker.isReady() && eligibilityManager != null) {
                                eligibilityManager.resetEligibility();
                            }
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        // The primary and secondary ports have no state check but use the same
                        // digits-only parsing rule as the other ports.
                        String value = pair.getValue();
                        if (TextUtils.isEmpty(value) == false && TextUtils.isDigitsOnly(value)) {
                            FreewayConfig.setPrimaryPort(Integer.parseInt(value));
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_ARGUMENT;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        String value = pair.getValue();
                        if (TextUtils.isEmpty(value) == false && TextUtils.isDigitsOnly(value)) {
                            FreewayConfig.setSecondaryPort(Integer.parseInt(value));
                        } else {
                            Logger.error(logTag, "", name);
                            resultCode = ErrorCode.INVALID_ARGUMENT;
                        }
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        // Stored as given, with no state check and no validation, and resultCode
                        // is left untouched.
                        FreewayConfig.setVerizonHost(pair.getValue());
                    }

                    else if (name.equals(StringUtils.resolveString(""))) {
                        // Enable or disable attaching a WebChromeClient during initialize
                        resultCode = InitStateTracker.check(InitStateTracker.SdkAction.INITIALIZE);
                        if (resultCode == ErrorCode.NONE) {
                            String value = pair.getValue();
                            if (TextUtils.isEmpty(value) == false) {
                                // The flag is only read by enableWebChromeClient, so it must be
                                // set before the first valid initialize call to matter.
                                webChromeEnabled = Boolean.parseBoolean(value);
                            } else {
                                Logger.error(logTag, "", name);
                                resultCode = ErrorCode.INVALID_ARGUMENT;
                            }
                        } else {
                            // Refusals in this branch are not logged.
                            resultCode = ErrorCode.INVALID_STATE;
                        }
                    }

                    // Unknown setting
                    else {
                        // Names that match no branch are logged and reported as INVALID_ARGUMENT,
                        // and the loop continues with the next pair.
                        Logger.error(logTag, "", name);
                        resultCode = ErrorCode.INVALID_ARGUMENT;
                    }
                }

                else {
                    // A pair with an empty or null name is rejected the same way as an unknown
                    // name.
                    Logger.error(logTag, "", name);
                    resultCode = ErrorCode.INVALID_ARGUMENT;
                }
            }

            long endTime = System.currentTimeMillis();
            // Logs the final code after every pair has been handled.
            Logger.debug(logTag, "", resultCode.toString());

            Logger.debug(logTag, "", StringUtils.formatElapsed(endTime - startTime));

            Logger.debug(logTag, "", String.format(StringUtils.resolveString(""),
                    settingList != null ? Arrays.asList(settingList) : null,
                    resultCode));

            // Exit, we are finished
            return resultCode;
        }

        else {
            // Only reached for a null list.
            resultCode = ErrorCode.INVALID_ARGUMENT;
        }

        Logger.debug(logTag, "", String.format(StringUtils.resolveString(""),
                settingList != null ? Arrays.asList(settingList) : null,
                resultCode));

        return resultCode;
    }

    /**
     * The one place both log levels are set. Ordinal order is what links the Java enum to the
     * native level, so reordering LogLevel constants changes the numbers the native side receives.
     */
    private static ErrorCode setLogLevel(LogLevel level) {
        ErrorCode result = ErrorCode.NONE;

        if (level != null) {
            Logger.setLevel(level);

            int logLevelNative = level.ordinal();
            // Needs the library loaded in the static initializer.
            nativeSetLogLevel(logLevelNative);

            Log.i(logTag, level + " " + StringUtils.resolveString(""));
        } else {
            // A null level leaves both the Java and native levels unchanged.
            result = ErrorCode.INVALID_ARGUMENT;
        }

        return result;
    }

    /**
     * Implemented in the library loaded by the static initializer. It takes the LogLevel ordinal.
     */
    private native static void nativeSetLogLevel(int logLevelNative);

    /**
     * Decides whether a start or stop is reported to the eligibility manager, based on the
     * configured access mode and the stored environment mode. It is only called after the manager
     * has accepted an unforced start or stop.
     */
    private static void triggerSponsorshipAction(EligibilityManager.SessionState action) {
        boolean canTrigger = true;

        // Read without a null check on settings. The callers only get here after initialize has
        // filled it.
        String environmentMode = settings.getString(ConfigStore.ConfigKey.ENVIRONMENT_MODE);
        FreewayConfig.AccessMode accessMode = FreewayConfig.getAccessMode();
        switch (accessMode) {
            case ALWAYS:
                break;

            case PRODUCTION:
                // PRODUCTION posts only when the environment mode is non-empty and differs from
                // the resolved name. SANDBOX posts only when it is non-empty and equal to that
                // name. An empty mode therefore blocks both.
                canTrigger = (TextUtils.isEmpty(environmentMode) == false
                        && !environmentMode.toUpperCase(Locale.ENGLISH)
                        .equals(StringUtils.resolveString("")));
                break;

            case SANDBOX:
                canTrigger = (TextUtils.isEmpty(environmentMode) == false
                        && environmentMode.toUpperCase(Locale.ENGLISH)
                        .equals(StringUtils.resolveString("")));
                break;

            case NEVER:
                canTrigger = false;
                break;

            // Any access mode not listed blocks posting, the same as NEVER.
            default:
                canTrigger = false;
                break;
        }

        if (canTrigger) {
            eligibilityManager.postSessionState(action);
        }
    }

    /**
     * Add an eligibility callback
     * @param callback
     * Callback to add
     */
    public static void addEligibilityCallback(ResponseCodeListener callback) {
        // Goes straight to a static on EligibilityManager, so it works even before initialize has
        // run.
        EligibilityManager.setGlobalCallback(callback);
    }

    /**
     * Remove an eligibility callback
     * @param callback
     * Callback to remove
     */
    public static void removeEligibilityCallback(ResponseCodeListener callback) {
        // Also static on EligibilityManager. Which callback is actually removed is decided there.
        EligibilityManager.clearGlobalCallback(callback);
    }

    // Controls whether initialize attaches a WebChromeClient
    private static boolean webChromeEnabled = true;
}
