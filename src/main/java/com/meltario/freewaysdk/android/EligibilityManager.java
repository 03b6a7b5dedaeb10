/*
 * Runs the SDK's eligibility workflow on its own HandlerThread. Public calls and network callbacks
 * post SessionAction messages to workHandler, and handleMessage advances the check one step at a
 * time by posting the next action. A run starts at START_ELIGIBILITY_PROCESS and takes carriers in
 * turn from CarrierManager. Each carrier gets a carrier-specific or server-based check, and a
 * passing check installs a verifier on an OPERATOR constant and starts its polling; when every
 * carrier fails, a dummy operator and a delayed retry take over. Verifier reports arrive in
 * onResult and connectivity changes in onNetworkChanged, and both feed setState, which updates the
 * observable state and delivers the one-shot InitCallback. Token, user IDs, cell codes and the
 * last verifier name persist in ConfigStore so a later run can reuse the saved operator without
 * contacting the server, and initialize() must run before startEligibility.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.core.lib.app.ContextProvider;
import com.core.lib.net.WebResponse;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.lib.http.model.ResponseStatus;
import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.core.lib.service.ServiceLocator;
import com.meltario.freewaysdk.android.CarrierManager.Carrier;
import com.meltario.freewaysdk.android.EligibilityChecker.AuthResponseState;
import com.meltario.freewaysdk.android.EligibilityVerifier.EligibilityStatus;
import com.meltario.freewaysdk.android.api.ApiRequests;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.base.ConfigStore.ConfigKey;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.FreewayConfig;
import com.meltario.freewaysdk.android.base.FreewayConfig.AccessMode;
import com.meltario.freewaysdk.android.base.InitStateTracker;
import com.meltario.freewaysdk.android.base.InitStateTracker.InitState;
import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.base.NetworkStateManager.ConnectionStatus;
import com.meltario.freewaysdk.android.base.NetworkStateManager.ConnectionStatus.CellInfo;
import com.meltario.freewaysdk.android.base.NetworkStateManager.ConnectivityState;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.base.SdkConfig;
import com.meltario.freewaysdk.android.base.SessionAction;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manager class that is responsible for checking eligibility and broadcasting
 * updates on the current eligibility state.
 * <p/>
 * <ul>
 * <li>{@link com.meltario.freewaysdk.android.EligibilityStatus#INELIGIBLE_WWAN}</li>
 * <li>{@link com.meltario.freewaysdk.android.EligibilityStatus#INELIGIBLE_WIFI}</li>
 * <li>{@link com.meltario.freewaysdk.android.EligibilityStatus#INELIGIBLE_NO_NETWORK}</li>
 * <li>{@link com.meltario.freewaysdk.android.EligibilityStatus#INELIGIBLE_DEVKEY}</li>
 * <li>{@link com.meltario.freewaysdk.android.EligibilityStatus#INELIGIBLE_ACCESSTOKEN}</li>
 * <li>{@link com.meltario.freewaysdk.android.EligibilityStatus#INELIGIBLE_UNKNOWN}</li>
 * <li>{@link com.meltario.freewaysdk.android.EligibilityStatus#ELIGIBLE_FOR_SPONSORSHIP}</li>
 * <li>{@link com.meltario.freewaysdk.android.EligibilityStatus#SPONSORED}</li>
 * </ul>
 * </p>
 */
public final class EligibilityManager extends ListenerRegistry implements Handler.Callback,
        ServiceLocator.ServiceModule, NetworkStateManager.NetworkListener, VerifierHook,
        EligibilityVerifier.StatusListener, VerifierStatusListener, ModeListener {

    /**
     * Receives the outcome of the first state change after startEligibility. notifyInitialization
     * calls onEligible for ErrorCode.NONE or INELIGIBLE and onIneligible with the code otherwise,
     * then drops the reference.
     */
    public static interface InitCallback {
        public void onEligible();

        public void onIneligible(ErrorCode result);
    }

    /**
     * Outcome of one server request inside resolveEligibilityLogic. The token constructor is only
     * used with a non-empty token, so a null authToken is the marker for a failed request, and
     * error holds the reason.
     */
    private class AuthResult {
        /** the auth token returned by the eligibility API. */
        final String authToken;
        /** error code of the request. See {@link ErrorCode} */
        final ErrorCode error;
        /** boolean specifying should non-sponsored stats be collected */
        final boolean collectStats;

        public AuthResult(String authToken, boolean collectStats) {
            this.authToken = authToken;
            this.error = ErrorCode.NONE;
            this.collectStats = collectStats;
        }

        /**
         * collectStats is false for every failure, so no stats flag comes from a failed request.
         */
        public AuthResult(ErrorCode error) {
            this.authToken = null;
            this.error = error;
            collectStats = false;
        }
    }

    /**
     * Each constant carries mutable state: mode, verifier and tracking flag. Because this is enum
     * state, it is shared by every EligibilityManager in the process. The int is the logic type
     * that the fast path of resolveEligibilityLogic returns, and the switches there and in
     * CHECK_GENERIC_ELIGIBILITY act only on 1 and 2.
     */
    public enum OPERATOR {

        ATT(1), VERIZON(1003), OTHERS(2), DUMMY(-1);

        public int getEligibilityLogicType() {
            return logicType;
        }

        /**
         * Stored on the shared constant. releaseVerifier sets it back to null after releasing it,
         * so a non-null value means a live verifier.
         */
        public void setVerifier(EligibilityVerifier verifier) {
            this.verifier = verifier;
        }

        public EligibilityVerifier getVerifier() {
            return verifier;
        }

        /**
         * Empty or null input leaves the previous mode in place. Anything else is stored
         * lower-cased, so "SANDBOX" becomes "sandbox", and the later equalsIgnoreCase and equals
         * checks see one spelling.
         */
        public void setMode(String mode) {
            if (!TextUtils.isEmpty(mode)) {
                this.mode = mode.toLowerCase();
            }
        }

        public String getMode() {
            return this.mode;
        }

        /**
         * Set through applyOperator. When it is true, SEND_AFTER_INITIALIZATION_CALLBACK reports
         * ELIGIBLE at once instead of NOT_ELIGIBLE.
         */
        private boolean isTrackingStats() {
            return trackingStats;
        }

        private void setTrackingStats(boolean isTracking) {
            this.trackingStats = isTracking;
        }

        private OPERATOR(int value) {
            logicType = value;
        }

        private final int logicType;

        private String mode;

        private EligibilityVerifier verifier;

        private boolean trackingStats;
    }

    /**
     * Holds one enabled flag per constant. As with OPERATOR, the flag lives on the enum constant
     * and is shared across the process.
     */
    enum ProxyType {
        ATT_PROXY,

        CSP_PROXY, VERIZON_PROXY;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        private boolean enabled;
    }

    /**
     * verifyAuthToken sends START and STOP as the session action strings.
     */
    public static enum SessionState {
        START,
        STOP;
    }

    /**
     * Cached SessionAction.values(), indexed by Message.what in handleMessage. Every sender in
     * this class posts action.ordinal() on the private workHandler, so what maps back to the
     * action that was sent.
     */
    private static final SessionAction[] messageTypes = SessionAction.values();

    /**
     * Tag for the Logger calls here, formed from the build's user agent plus a suffix that
     * StringUtils.decode returns.
     */
    static final String logTag =
            BuildInfo.userAgent + StringUtils.decode("3e5c11252d235d5a2a413c301a5e19252133");

    /**
     * Process-wide listener set and cleared by the static methods below. clearGlobalCallback nulls
     * it whatever argument is passed.
     */
    static ResponseCodeListener globalCallback;

    /** Associated application context. */
    private Context context;

    /** Persistent configuration store. */
    protected ConfigStore preferences;

    /**
     * One-shot listener from startEligibility. notifyInitialization nulls it after use, and
     * callbackSent blocks a second delivery.
     */
    private InitCallback initCallback;

    /**
     * Kept from startEligibility and read later on the worker thread, when
     * CHECK_GENERIC_ELIGIBILITY calls resolveEligibilityLogic.
     */
    private String developerKey;

    private String userId;

    private String sponsoredId;

    /**
     * Connection seen by the last onNetworkChanged pass, first taken in initialize(). Comparing it
     * with a new status decides whether the state is recomputed and eligibility restarted.
     */
    private ConnectionStatus lastNetworkState;

    protected SdkConfig config;

    private NetworkStateManager networkStateManager;

    /**
     * Operator whose verifier is live. It is assigned only in setupVerifier and cleared in
     * releaseVerifier, so null means no verifier is installed, and START_VERIFIER then restarts
     * the whole process.
     */
    OPERATOR currentOperator;

    private StatsManager statsManager;

    /**
     * Checker for the ATT carrier path. CHECK_ATT_ELIGIBILITY and the type-1 server path set its
     * component values, and onResult asks it whether a custom endpoint is in use.
     */
    ManifestChecker eligibilityChecker;

    /**
     * Checker for CHECK_VERIZON_ELIGIBILITY. Its auth response supplies the sdUrl for
     * buildBasicAuth and the proxy address that onVerifierResult stores.
     */
    EligibilityChecker verizonManager;

    DomainCacheManager domainCache;

    /**
     * Reset by startEligibility and set by the first notifyInitialization, so each start delivers
     * the InitCallback at most once.
     */
    private boolean callbackSent = false;

    EligibilityListener eligibilityListener;

    /**
     * Created in a field initializer, so it posts to the looper of the thread that constructs the
     * manager, which cannot be the worker thread. notifyOperatorId uses it to run
     * PreviousOperatorTask there.
     */
    Handler mainHandler = new Handler();

    OPERATOR[] operators = OPERATOR.values();

    /**
     * Carrier switch from the constructor. IDENTIFY_VERIFIER reads it to choose between the ATT
     * check and HANDLE_INELIGIBLITY for an ATT carrier.
     */
    boolean attEnabled;

    boolean verizonEnabled;

    /**
     * Read and raised by onOperatorModeChanged to decide whether statsManager is started or
     * stopped.
     */
    private boolean statsTracking;

    /**
     * True once the InitCallback reported onEligible. setAttEnabled and setVerizonEnabled only
     * restart eligibility while it is set, and stop() clears it.
     */
    private boolean notifiedEligible;

    /**
     * Static, so every instance shares it. It is handed to each verifier built in setupVerifier,
     * and it makes START_ELIGIBILITY_PROCESS skip the carrier checks.
     */
    static boolean forceEligible;

    /**
     * Single background thread. Every eligibility step is a message on its one queue, so
     * handleMessage steps run one at a time and in order.
     */
    private HandlerThread handlerThread;

    private Handler workHandler;

    /**
     * Delayed retry scheduled by HANDLE_INELIGIBLITY. It is created at most once until
     * restartEligibility clears it, so later retries reuse the callback it first captured.
     */
    private Runnable retryRunnable;

    /**
     * Holds the public EligibilityStatus. It is written through setState, except in the
     * constructor and in one branch of stopSponsorship, which set it directly and so skip
     * notifyInitialization.
     */
    private final Event<com.meltario.freewaysdk.android.EligibilityStatus> stateObservable;

    /**
     * Holds the current mode string. publishMode writes it, and HANDLE_FORCE_ELIGIBLE reads it to
     * refuse forced eligibility in production.
     */
    private Event<String> modeObservable;

    private final EventCallback<com.meltario.freewaysdk.android.EligibilityStatus> stateObserver;

    private EventCallback<String> modeObserver;

    /**
     * Starts the worker thread at once, so each instance owns a running looper until a RELEASE
     * message quits it. The initial state is seeded without setState, so no InitCallback fires
     * before startEligibility.
     */
    public EligibilityManager(Context ctx, boolean triggerATT, boolean triggerVerizon) {

        context = ctx;
        attEnabled = triggerATT;
        verizonEnabled = triggerVerizon;
        handlerThread = new HandlerThread("Eligibility-Manager Thread");
        handlerThread.start();
        // Passing this as the Handler.Callback routes every message posted to workHandler into
        // handleMessage on the worker thread.
        workHandler = new Handler(handlerThread.getLooper(), this);
        /* Setup observables. */
        stateObservable = Event.create(Event.NotifyMode.DEFAULT);
        modeObservable = Event.create(Event.NotifyMode.NEVER);
        stateObserver = new ManifestResponseHandler(this);
        modeObserver = new OperatorResponseHandler(this);
        modeObservable.addListener(modeObserver);
        stateObservable.addListener(stateObserver);
        // We assume that the device is ineligible until we perform proper state checks.
        stateObservable.setValue(com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_UNKNOWN);
    }

    public void setEligibilityListener(EligibilityListener listener) {
        eligibilityListener = listener;
    }

    /**
     * Clears whichever listener is set. The argument is not compared, and stop() passes null.
     */
    public void clearEligibilityListener(EligibilityListener listener) {
        eligibilityListener = null;
    }

    /**
     * Starts verification checks based on the supplied parameters. Stores those values and
     * {@link InitCallback} for future use
     * <p/>
     * It will be result in triggering one or more API calls to check current eligibility.
     * 
     * @param devKey developer key.
     * @param userId user ID
     * @param sponsoredId sponsored ID.
     */
    public void startEligibility(InitCallback callback, String devKey, String userId,
            String sponsoredId) {

        Logger.debug(logTag, "325e11362d20405f2d5265101a5e1925212c5158371b");
        // Requires initialize() to have run, since networkStateManager and preferences are
        // assigned there. Registering first means a connectivity change during the check reaches
        // onNetworkChanged.
        networkStateManager.addListener(this);
        initCallback = callback;
        callbackSent = false;
        developerKey = devKey;
        this.userId = userId;
        this.sponsoredId = sponsoredId;
        // Clearing the stored verifier name and operator ID makes findSavedOperator return null
        // for this start, so a carrier or the server is checked afresh.
        storePreviousVerifier(null);
        preferences.set(ConfigKey.PREVIOUS_OPERATOR_ID, "-100");
        // Only queues the first step. The method returns before any check runs, and the result
        // comes back through the callback.
        notifyListener(SessionAction.START_ELIGIBILITY_PROCESS);
    }

    /**
     * Stops all running Eligibility checks.
     * 
     * @param state state to set upon closing.
     */
    public void stop(com.meltario.freewaysdk.android.EligibilityStatus state) {
        // Polling is stopped and this listener detached first, so that verifier's later reports
        // cannot reach onResult and overwrite the state set below.
        if (currentOperator != null) {
            EligibilityVerifier verifier = currentOperator.getVerifier();
            if (verifier != null) {
                verifier.stopPolling();
                verifier.removeListener(this);
            }
        }
        Logger.debug(logTag, "2844173234285a51635824131a571d2f212f4018");
        networkStateManager.removeListener(this);
        // A null state falls back to INELIGIBLE_UNKNOWN. setState may deliver a pending
        // InitCallback; for example, INELIGIBLE_DEVKEY yields onIneligible(DEVKEY_INVALID).
        if (state != null) {
            setState(state);
        } else {
            setState(com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_UNKNOWN);
        }

        if (null != workHandler) {
            // Drops every queued step and any pending retry. The looper keeps running, so a later
            // startEligibility can reuse the thread.
            workHandler.removeCallbacksAndMessages(null);
        }
        clearEligibilityListener(null);
        notifiedEligible = false;
    }

    /**
     * Runs on the worker thread and blocks on the eligibility request. It returns -1 when no token
     * was obtained, -3 when the developer key is rejected, and -2 when a sandbox result is demoted
     * outside development builds or no operator is applied. Otherwise it returns the server's
     * type. Only types 1 and 2 apply an operator.
     */
    private final int resolveEligibilityLogic(String devKey, String userId, String sponsoredId,
            CellInfo cellInfo, OperatorAction callback) {
        // Release existing verifier (if any)
        releaseVerifier();

        OPERATOR operator = null;
        // This is the fast path. With a stored token and unchanged developer key, user ID,
        // sponsored ID, SIM and carrier, the saved operator is applied again (releaseVerifier has
        // cleared currentOperator) and its logic type returned without contacting the server.
        if (!needsReauth(userId, sponsoredId, preferences.getString(ConfigKey.AUTH_TOKEN), devKey)) {
            operator = findSavedOperator(cellInfo);
            if (null != operator) {
                // The stored operator ID is reported to observers, and the stored value is reset
                // to -100 before the verifier is rebuilt.
                restorePreviousOperator();
                setupVerifier(operator);
                return operator.getEligibilityLogicType();
            }
        }

        /* It's safe to set properly modified values. */
        final String oldUserId = preferences.getString(ConfigKey.USER_ID);
        // Chooses the user ID sent to the server and keeps USER_ID and GENERATED_USER_ID
        // exclusive: an explicit userId removes the generated one, and a new generated one removes
        // USER_ID. For example, with userId empty and nothing stored, an ID is generated, saved
        // and sent, and oldGenUserId stays empty.
        String oldGenUserId = preferences.getString(ConfigKey.GENERATED_USER_ID);
        String requestUserId;

        if (TextUtils.isEmpty(userId)) {
            if (TextUtils.isEmpty(oldGenUserId)) {
                String generatedUserId = StringUtils.generateUserId();
                preferences.set(ConfigKey.GENERATED_USER_ID, generatedUserId);
                /* We may need to remove oldUserId */
                if (!TextUtils.isEmpty(oldUserId)) {
                    preferences.set(ConfigKey.USER_ID, null);
                }
                requestUserId = generatedUserId;
            } else {
                /* Reuse the stored generated ID. */
                requestUserId = oldGenUserId;
                // Nulling oldGenUserId means the reused generated ID is sent only as
                // requestUserId, not a second time as the previous generated ID.
                oldGenUserId = null;
            }
        } else {
            // On a switch from a generated ID to an explicit one, oldGenUserId still holds the
            // stored generated value. The request then carries both the new userId and that old
            // ID.
            if (!TextUtils.isEmpty(oldGenUserId)) {
                preferences.set(ConfigKey.GENERATED_USER_ID, null);
            }
            if (!userId.equals(oldUserId)) {
                preferences.set(ConfigKey.USER_ID, userId);
            }
            requestUserId = userId;
        }

        // These defaults describe a failed request: ineligible, no token, logic type -2, operator
        // ID -1 and no mode. Only a successful response overwrites them.
        boolean ineligible = true;
        String authToken = null;
        boolean collectNSStats = false;
        int updateFreq = 0;

        int eligibilityLogicType = -2;
        int sdPort = -1;
        String mode = null;
        AuthResult authResult = null;

        try {
            // The current cell codes are saved before the request, so they are stored even if the
            // request fails or throws.
            storeOperatorInfo(cellInfo);
            long time = System.currentTimeMillis();
            Logger.debug(logTag, "284419303061405f2e50650e1e44362730365b44287c2b1b141042", " " + time);
            // Blocking call on the worker thread. It can throw InterruptedException, which the
            // catch below turns into ErrorCode.UNKNOWN.
            final WebResponse result =
                    ApiRequests.postNetworkInfo(devKey, requestUserId, oldGenUserId, sponsoredId,
                            cellInfo, true);
            long xtime = System.currentTimeMillis();
            Logger.debug(logTag, "3e5e1c62302859536346200935550c352b335f7f2d532a5d41", " " + xtime);
            // Logs the request duration in milliseconds; a start of 1000 and an end of 1350 log
            // 350.
            Logger.debug(logTag, "2f59152764055d50251536180f7e1d36332e465d0a5b23125b0a",
                    " " + (xtime - time));

            if (result.status == ResponseStatus.SUCCESS && result.body.data != null) {
                Logger.debug(logTag,
                        "145e2b372722514530152a1b5b571d3605225753304611121055166205315d18");

                // optString returns an empty string when accessToken is absent. The isEmpty check
                // below turns that into ErrorCode.UNKNOWN.
                authToken = ((JSONObject) result.body.data).optString("accessToken");
                collectNSStats = ((JSONObject) result.body.data).optBoolean("trackNonSponsoredStats");
                final JSONObject endpoints =
                        ((JSONObject) result.body.data).optJSONObject("proxyEndpoints");
                String sbProxy = null;
                String prodProxy = null;
                // Without a proxyEndpoints object both proxies stay null, and the null values then
                // overwrite any stored proxy domains when the token is saved.
                if (null != endpoints) {
                    sbProxy = endpoints.optString("sandbox");
                    prodProxy = endpoints.optString("production");
                }
                Logger.debug(logTag, "0f4219212f0f5b5810452a13085f0a272012405737466547",
                        collectNSStats ? "TRUE" : "FALSE");
                updateFreq = ((JSONObject) result.body.data).optInt("updateFrequency");
                // isEligible defaults to false, so a response without it counts as ineligible.
                ineligible = !((JSONObject) result.body.data).optBoolean("isEligible", false);
                // Unlike the opt calls, getInt throws JSONException when eligibilityLogicType is
                // absent. The catch maps that to UNKNOWN before VERIFIER_TIMER or the token is
                // written.
                eligibilityLogicType = ((JSONObject) result.body.data).getInt("eligibilityLogicType");

                mode = ((JSONObject) result.body.data).optString("mode");
                // operatorId falls back to -1. It reaches notifyOperatorId only when the response
                // is eligible.
                sdPort = ((JSONObject) result.body.data).optInt("operatorId", -1);

                // An empty mode is treated as sandbox, so the release-build check below also
                // demotes a response that carries no mode.
                if (TextUtils.isEmpty(mode)) {
                    mode = "sandbox";
                }

                preferences.set(ConfigKey.VERIFIER_TIMER, updateFreq);

                Logger.debug(logTag, "1e5c11252d235d5a2a413c311457112110384453630f",
                        eligibilityLogicType);

                StringUtils.showToast(context,
                        "eligibilityLogicType = " + eligibilityLogicType, Toast.LENGTH_SHORT,
                        false);

                // For example, a release build that receives isEligible true with mode "Sandbox"
                // ends with ineligible true and type -2. The token is still stored and the
                // callback still runs, but no operator is applied.
                if (!FreewayConfig.isDevelopment()
                        && "SANDBOX".equalsIgnoreCase(mode) && !ineligible) {
                    /* Sandbox eligibility is not honoured in release builds. */
                    ineligible = true;
                    eligibilityLogicType = -2;
                }
                // Token, stats flag, sponsored ID, developer key and proxies are written together,
                // so the next needsReauth compares against the values this token was issued for.
                if (!TextUtils.isEmpty(authToken)) {
                    preferences.set(ConfigKey.AUTH_TOKEN, authToken);
                    preferences.set(ConfigKey.COLLECT_NON_SPONSORED_STATS, collectNSStats);
                    /* Store associated sponsored ID. */
                    preferences.set(ConfigKey.SPONSORED_ID, sponsoredId);
                    /* Store the developer key. */
                    preferences.set(ConfigKey.DEVELOPER_KEY, devKey);
                    /* Update proxy domains. */
                    preferences.set(ConfigKey.SANDBOX_PROXY, sbProxy);
                    preferences.set(ConfigKey.PRODUCTION_PROXY, prodProxy);

                    authResult = new AuthResult(authToken, collectNSStats);
                } else {
                    authResult = new AuthResult(ErrorCode.UNKNOWN);
                }
            } else {
                /* Though there could be other reasons for eligibility to be failed, We
                 * need to reset the auth token, So that we won't proceed ahead with old auth token. */

                storePreviousVerifier(null);
                preferences.set(ConfigKey.AUTH_TOKEN, null);
                // A transport-level ERROR maps to UNKNOWN. Any other non-success status is mapped
                // from its HTTP code and ApiError by StringUtils.toErrorCode, the only branch here
                // that can yield DEVKEY_INVALID.
                if (result.status == ResponseStatus.ERROR) {
                    authResult = new AuthResult(ErrorCode.UNKNOWN);
                } else {
                    authResult =
                            new AuthResult(StringUtils.toErrorCode(result.statusCode,
                                    (ApiError) result.error));
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            authResult = new AuthResult(ErrorCode.UNKNOWN);
        } catch (JSONException e) {
            e.printStackTrace();
            authResult = new AuthResult(ErrorCode.UNKNOWN);
        }
        // A null token marks every failure: an HTTP failure, an exception, or a success without
        // accessToken.
        if (authResult.authToken == null) {
            // failure
            if (authResult.error == ErrorCode.DEVKEY_INVALID) {
                // The stored key is dropped, and stop() detaches the listeners and sets
                // INELIGIBLE_DEVKEY, which delivers onIneligible(DEVKEY_INVALID) if the
                // InitCallback is still pending.
                preferences.set(ConfigKey.DEVELOPER_KEY, null);
                stop(com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_DEVKEY);
                // Processing ends here; the caller posts no further steps.
                return -3;
            } else {
                // Ignore - other error codes are passed as is
                // Check for state and stop listener.
                if (stateObservable.getValue() == com.meltario.freewaysdk.android.EligibilityStatus.SPONSORED) {
                    Logger.debug(logTag,
                            "3e5c11252d235d5a2a413c5d1d51112e212514572d51650a1e10193021615d586346351215431730212514453754311855103b23282d5d582415360914402b322b2f47593150212e1e430b2b2b2f1a");

                    // An active sponsored session is ended before the failure state replaces
                    // SPONSORED.
                    Session.stopSponsorshipChecked(false, true);
                }

                // For example, DEVICE_OFFLINE becomes INELIGIBLE_NO_NETWORK. Every other code
                // except DEVKEY_INVALID becomes INELIGIBLE_UNKNOWN.
                setState(mapResultToState(authResult.error));
            }
            // -1 makes CHECK_GENERIC_ELIGIBILITY call identifyOrHandleIneligible, which tries the
            // next carrier or falls back.
            eligibilityLogicType = -1;
        } else {
            // execute() runs on the worker thread after any successful authentication, including
            // one that reports the device ineligible.
            if (callback != null) {
                callback.execute();
            }

            if (!ineligible) {
                switch (eligibilityLogicType) {
                    case 1:
                        Logger.debug(logTag, "3858172d372414771761652b1e4211242d244618");
                        operator = OPERATOR.ATT;
                        break;

                    case 2:
                        Logger.debug(logTag, "3858172d3724147931542b1a1e102e273628525f26476b");
                        operator = OPERATOR.OTHERS;
                        break;
                    default:
                        // Types above 2 leave operator null, so no verifier is applied and -2 is
                        // returned.
                        break;
                }

                if (null != operator) {
                    // The mode is persisted before applyOperator, so operatorByName can restore it
                    // for the saved operator on a later fast-path run.
                    setEnvironmentMode(mode);
                    // Apply the operator with the mode
                    applyOperator(operator, mode, !ineligible);
                }

                // Reported even when the logic type selects no operator. For example, type 5 with
                // operatorId 7 still posts 7 while the method returns -2.
                notifyOperatorId(sdPort);
            }
            if (null == operator) {
                eligibilityLogicType = -2;
            }
        }
        return eligibilityLogicType;
    }

    void setEnvironmentMode(String mode) {
        preferences.set(ConfigKey.ENVIRONMENT_MODE, mode);
    }

    private String getEnvironmentMode() {
        return preferences.getString(ConfigKey.ENVIRONMENT_MODE);
    }

    /**
     * Returns true when no token is stored or an identity differs from what the token was issued
     * for. The developer key is compared case-insensitively, and only when one is stored. A stored
     * generated ID counts as changed only for a different non-empty userId; otherwise a stored
     * USER_ID must equal userId. Sponsored IDs must match, with null and empty treated alike. For
     * example, stored sponsored ID "a" with csp null returns true.
     */
    private boolean needsReauth(String userId, String csp, String authToken, String devKey) {
        boolean authNeeded = false;
        boolean idChanged = false;
        final String oldUserId = preferences.getString(ConfigKey.USER_ID);
        final String oldGenUserId = preferences.getString(ConfigKey.GENERATED_USER_ID);
        String oldDevKey = preferences.getString(ConfigKey.DEVELOPER_KEY);
        String oldCSP = preferences.getString(ConfigKey.SPONSORED_ID);

        if (null != oldDevKey && !oldDevKey.equalsIgnoreCase(devKey)) {
            idChanged = true;
        } else if (!TextUtils.isEmpty(oldGenUserId)) {
            if (!TextUtils.isEmpty(userId) && !oldGenUserId.equals(userId)) {
                idChanged = true;
            }
        } else if (!TextUtils.isEmpty(oldUserId) && !oldUserId.equals(userId)) {
            idChanged = true;
        }

        if (!idChanged) {
            if (TextUtils.isEmpty(csp)) {
                if (!TextUtils.isEmpty(oldCSP)) {
                    idChanged = true;
                }
            } else if (!csp.equals(oldCSP)) {
                idChanged = true;
            }
        }

        authNeeded = TextUtils.isEmpty(authToken) || idChanged;
        return authNeeded;
    }

    /**
     * SDK internal call directive to consolidate all events to move serially
     * 
     * @param action
     */
    public void notifyListener(SessionAction action) {
        // Only queues the action. The work happens later on the worker thread, so callers on any
        // thread return at once.
        workHandler.sendEmptyMessage(action.ordinal());
    }

    /**
     * The object travels in Message.obj, and the receiving case casts it to ProcessInfo or
     * OperatorAction depending on the action.
     */
    public void postMessageWithObject(SessionAction action, Object object) {
        Message message = workHandler.obtainMessage(action.ordinal());
        message.obj = object;
        message.sendToTarget();
    }

    /**
     * SET_SESSION_STATE hands the state to verifyAuthToken on the worker thread, which keeps its
     * blocking request off the caller's thread.
     */
    public void postSessionState(SessionState state) {
        Message message = workHandler.obtainMessage(SessionAction.SET_SESSION_STATE.ordinal());
        message.obj = state;
        message.sendToTarget();
    }

    /**
     * Starts or stops statsManager so that it tracks only when the mode is production and
     * non-sponsored stats collection is on. For example, statsTracking false, mode "PRODUCTION"
     * and the stats flag true start tracking and set statsTracking. Mode "sandbox" stops any
     * running tracking whatever statsTracking holds.
     */
    void onOperatorModeChanged(String mode) {
        boolean development = isProductionWithStats(mode);

        if (statsTracking && development) {
            if (!statsManager.isTracking()) {
                statsManager.startTracking();
            }
        } else if (statsTracking && !development) {
            if (statsManager.isTracking()) {
                statsManager.stopTracking(true);
            }
        } else if (!statsTracking && development) {
            if (!statsManager.isTracking()) {
                statsManager.startTracking();
                statsTracking = true;
            }
        } else if (!statsTracking && !development) {
            if (statsManager.isTracking()) {
                statsManager.stopTracking(true);
            }
        }
    }

    /**
     * The comparison is case-insensitive, so "Production" with the stats flag set gives true, and
     * a null mode gives false.
     */
    private boolean isProductionWithStats(String mode) {
        boolean result = false;
        boolean isMode = "production".equalsIgnoreCase(mode);
        boolean isCollectNSS = preferences.getBoolean(ConfigKey.COLLECT_NON_SPONSORED_STATS);
        result = isMode && isCollectNSS;
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message message) {

        // Each step of the flow is a case here, and each runs on the worker thread. A step ends by
        // posting the next action rather than calling it: START_ELIGIBILITY_PROCESS, then
        // IDENTIFY_VERIFIER, then a CHECK case, then START_VERIFIER, then
        // SEND_AFTER_INITIALIZATION_CALLBACK. The method returns true for every message.
        OPERATOR operator = null;
        // message.what is used as an index into messageTypes, so it must be a SessionAction
        // ordinal.
        switch (messageTypes[message.what]) {
            case START_ELIGIBILITY_PROCESS:
                Log.w("ELIGIBILITY_FLOW","<---START_ELIGIBILITY_PROCESS--->");
                // With forceEligible set, carrier and server checks are skipped entirely and
                // HANDLE_FORCE_ELIGIBLE decides the state.
                if (forceEligible) {
                    notifyListener(SessionAction.HANDLE_FORCE_ELIGIBLE);
                } else {
                    CarrierManager.markRefreshNeeded();
                    // obj is the OperatorAction from startEligibilityProcess, or null when the
                    // start came through notifyListener.
                    OperatorAction callback = message.obj == null ? null : (OperatorAction)message.obj;
                    Logger.debug(logTag, "28550c362d2f53162d50310a144213620d2f52596d");
                    // Release existing verifier here
                    releaseVerifier();
                    ConnectionStatus connStatus =
                            networkStateManager.getCurrentConnection(context);
                    if(connStatus.getState() == ConnectivityState.CONNECTED) {
                        CellInfo cellInfo = connStatus.getCellInfo();
                        // Type 0 is the connection updateStateFromNetwork reports as
                        // INELIGIBLE_WWAN. Without cell info no carrier can be identified, so the
                        // state comes from the network and no carrier check follows.
                        if( connStatus.getType() == 0 && null == cellInfo){
                            Logger.warn(logTag, "2e431d30642e5a162e5a27141755582625355516205a2b131e530c2b2b2f14543641651314103501076e7978001523120e5e1c6c64155c5f3015361514451426642f5b42635d240b1e1010233431515826516b");
                            Log.w("ELIGIBILITY_FLOW","InValid Operator on wwan");
                            updateStateFromNetwork(connStatus);
                        }else{
                            Log.w("ELIGIBILITY_FLOW","Sending message to identify verifier");
                            // The callback is wrapped in a ProcessInfo, and each later step passes
                            // that object on in Message.obj.
                            ProcessInfo info = new ProcessInfo();
                            info.callback = callback;
                            info.attEnabled = attEnabled;
                            postMessageWithObject(SessionAction.IDENTIFY_VERIFIER, info);
                        }
                    }else{
                        Log.w("ELIGIBILITY_FLOW","No Network");
                        // While offline the state comes from the network, and the flow waits for
                        // onNetworkChanged to restart it when a connection appears.
                        updateStateFromNetwork(connStatus);
                    }
                }
                Log.w("ELIGIBILITY_FLOW","</---START_ELIGIBILITY_PROCESS---/>");
                break;

            case SET_SESSION_STATE:

                SessionState sessionState = (SessionState)message.obj;
                // verifyAuthToken may itself post START_ELIGIBILITY_PROCESS when no token is
                // stored or the server answers 401.
                verifyAuthToken(sessionState == SessionState.START ? "START" : "STOP");

                break;

            case START_VERIFIER:
                Log.w("ELIGIBILITY_FLOW","<---START_VERIFIER--->");
                Logger.debug(logTag, "2844193030285a51637029141c591a2b2828404f6363200f12561127366f");
                // With no installed operator there is no verifier to start, so the whole process
                // begins again.
                if (null == currentOperator) {
                    Log.w("ELIGIBILITY_FLOW","Current Operator Null. Sending message to start eligibility process");
                    // Trigger start eligibility here.
                    notifyListener(SessionAction.START_ELIGIBILITY_PROCESS);
                } else {
                    // start time from current operator here
                    EligibilityVerifier verifier = currentOperator.getVerifier();
                    // The listener is set again before polling starts, so the verifier's reports
                    // reach onResult. The callback step is posted afterwards.
                    verifier.setListener(this);
                    verifier.startPolling(false);
                    Log.w("ELIGIBILITY_FLOW","Current Operator Null. Starting eligibility check timer.");
                    notifyListener(SessionAction.SEND_AFTER_INITIALIZATION_CALLBACK);
                }
                Log.w("ELIGIBILITY_FLOW","</---START_VERIFIER---/>");
                break;

            case NO_OPERATOR_FOUND:
                // The shared DUMMY constant gets sandbox mode, and START_VERIFIER then starts
                // polling on its verifier.
                operator = OPERATOR.DUMMY;
                operator.setMode("sandbox");
                setupVerifier(operator);
                notifyListener(SessionAction.START_VERIFIER);
                break;

            case IDENTIFY_VERIFIER:
                Log.w("ELIGIBILITY_FLOW","<---IDENTIFY_VERIFIER--->");
                // Each pass takes the next carrier from CarrierManager. Failed checks return here
                // through identifyOrHandleIneligible while carriers remain.
                Carrier carrier = CarrierManager.nextCarrier();
                switch(carrier){
                    case ATT:
                        Log.w("ELIGIBILITY_FLOW","Identified verifier = "+Carrier.ATT);
                        // With attEnabled off, an ATT carrier goes straight to HANDLE_INELIGIBLITY
                        // rather than on to later carriers.
                        if(attEnabled){
                            Log.w("ELIGIBILITY_FLOW","Sending message to check att eligibility.");
                            postMessageWithObject(SessionAction.CHECK_ATT_ELIGIBILITY, message.obj);
                        }else{
                            Log.w("ELIGIBILITY_FLOW","Sending message to Handle Non eligibility.");
                            postMessageWithObject(SessionAction.HANDLE_INELIGIBLITY, message.obj);
                        }
                        break;
                        
                    case VERIZON:
                        Log.w("ELIGIBILITY_FLOW","Identified verifier = "+Carrier.VERIZON);
                        Log.w("ELIGIBILITY_FLOW","Sending message to Handle Verizon eligibility.");
                        postMessageWithObject(SessionAction.CHECK_VERIZON_ELIGIBILITY, message.obj);
                        break;
                        
                    case GENERIC:
                        Log.w("ELIGIBILITY_FLOW","Identified verifier = "+Carrier.GENERIC);
                        Log.w("ELIGIBILITY_FLOW","Sending message to check generic eligibility.");
                        postMessageWithObject(SessionAction.CHECK_GENERIC_ELIGIBILITY, message.obj);
                        break;    
                        
                    // NONE falls through to default. identifyOrHandleIneligible moves to the next
                    // carrier if one remains, and otherwise to HANDLE_INELIGIBLITY.
                    case NONE:
                        Log.w("ELIGIBILITY_FLOW","Identified verifier = "+Carrier.NONE);
                    default :
                        identifyOrHandleIneligible(message.obj);
                        break;
                }
                Log.w("ELIGIBILITY_FLOW","</---IDENTIFY_VERIFIER---/>");
                break;
                
            case CHECK_GENERIC_ELIGIBILITY:
                Log.w("ELIGIBILITY_FLOW","<---CHECK_GENERIC_ELIGIBILITY--->");
                // A null obj skips the check, and nothing further is posted.
                if(null != message.obj){
                    ProcessInfo info = (ProcessInfo)message.obj;
                    final CellInfo cellInfo =
                            networkStateManager.getCurrentConnection(context).getCellInfo();
                    // Blocks on the server request. Results 1 and 2 mean an operator was installed
                    // and go on to START_VERIFIER; -3 means stop() already ran; -1, -2 and any
                    // other value try the next carrier.
                    int value =
                            resolveEligibilityLogic(developerKey, userId, sponsoredId, cellInfo,
                                    info.callback);
                    Log.w("ELIGIBILITY_FLOW","Eligibility Logic type = "+value);
                    switch (value) {
                        case 1:
                            Log.w("ELIGIBILITY_FLOW","Start Timer Att ");
                            // For type 1 the checker gets false plus the token that
                            // resolveEligibilityLogic has just stored.
                            eligibilityChecker.setComponentValues(false, preferences.getString(ConfigKey.AUTH_TOKEN));
                            notifyListener(SessionAction.START_VERIFIER);
                            break;

                        case 2:
                            Log.w("ELIGIBILITY_FLOW","Start Timer Generic ");
                            notifyListener(SessionAction.START_VERIFIER);
                            break;

                        case -3:
                            // Eligibility was stopped; nothing further is posted.
                            break;

                        default:
                            identifyOrHandleIneligible(info);
                            break;
                    }
                }
                Log.w("ELIGIBILITY_FLOW","</---CHECK_GENERIC_ELIGIBILITY---/>");
                break;
                
            case CHECK_ATT_ELIGIBILITY:
                Log.w("ELIGIBILITY_FLOW","<---CHECK_ATT_ELIGIBILITY--->");
                if(null != message.obj){
                    ProcessInfo info = (ProcessInfo)message.obj;
                    Log.w("ELIGIBILITY_FLOW","ProcessInfo:: Use Att");
                    // On this path the checker gets true plus the API host, in contrast to the
                    // type-1 server path, which passes false and the auth token. No server
                    // eligibility request is made here.
                    String sspAuthToken = FreewayConfig.getApiHost();
                    eligibilityChecker.setComponentValues(true, sspAuthToken);
                    ConnectionStatus status = networkStateManager.getCurrentConnection(context);
                    CellInfo cellInfo = status.getCellInfo();
                    // The saved operator is looked up before the SIM and carrier codes are
                    // overwritten with this cellInfo.
                    operator = findSavedOperator(cellInfo);
                    storeOperatorInfo(cellInfo);
                    Log.w("ELIGIBILITY_FLOW","Saved Operator = "+operator);
                    if(null != operator){
                        restorePreviousOperator();
                        setupVerifier(operator);
                        notifyListener(SessionAction.START_VERIFIER);
                    }else{
                        // An ELIGIBLE result installs ATT in sandbox mode with tracking on and
                        // reports the primary port as the operator ID. An invalid access token
                        // ends the flow in INELIGIBLE_ACCESSTOKEN with no retry. Any other result
                        // tries the next carrier.
                        EligibilityResult isEligibleOnAtt = eligibilityChecker.checkEligibility();
                        if (isEligibleOnAtt.status == EligibilityStatus.ELIGIBLE) {
                            Log.w("ELIGIBILITY_FLOW","Eligible On Att");
                            applyOperator(OPERATOR.ATT, "sandbox", true);
                            notifyOperatorId(FreewayConfig.getPrimaryPort());
                            notifyListener(SessionAction.START_VERIFIER);
                        }else if (isEligibleOnAtt.status == EligibilityStatus.NOT_ELIGIBLE && isEligibleOnAtt.errorCode == ErrorCode.ACCESSTOKEN_INVALID) {
                            Log.w("ELIGIBILITY_FLOW","Invalid access Token");
                            setState(com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_ACCESSTOKEN);
                        }else{
                            identifyOrHandleIneligible(info);
                        }
                    }
                }
                Log.w("ELIGIBILITY_FLOW","</---CHECK_ATT_ELIGIBILITY---/>");
                break;
                
            case CHECK_VERIZON_ELIGIBILITY:
                Log.w("ELIGIBILITY_FLOW","<---CHECK_VERIZON_ELIGIBILITY--->");
                if(null != message.obj){
                    ProcessInfo info = (ProcessInfo)message.obj;
                    final CellInfo cellInfo =
                            networkStateManager.getCurrentConnection(context).getCellInfo();
                    // As on the ATT path, the saved operator is read before the current cell
                    // overwrites the stored codes.
                    operator = findSavedOperator(cellInfo);
                    storeOperatorInfo(cellInfo);
                    Log.w("ELIGIBILITY_FLOW","Saved Operator = "+operator);
                    if(null != operator){
                        restorePreviousOperator();
                        setupVerifier(operator); 
                        notifyListener(SessionAction.START_VERIFIER);
                    }else{
                        EligibilityResult result = verizonManager.checkEligibility();
                        if (result.status == EligibilityStatus.ELIGIBLE) {
                            Log.w("ELIGIBILITY_FLOW","Eligible On Verizon");
                            // The header is built from the sdUrl query and passed to native code
                            // before the operator is applied. buildBasicAuth returns null when the
                            // URL does not split into exactly two parts at '?'.
                            String verizonAuth = buildBasicAuth(verizonManager.getAuthResponse().sdUrl);
                            Log.w("ELIGIBILITY_FLOW","nativeSetVerizonAuth-> verizon Auth set");
                            nativeSetVerizonAuth(verizonAuth);
                            applyOperator(OPERATOR.VERIZON, "sandbox", true);
                            // This path reports the secondary port as the operator ID, where the
                            // ATT path reports the primary one.
                            int operatorId = FreewayConfig.getSecondaryPort();
                            Log.w("ELIGIBILITY_FLOW", "Operator Id = " + operatorId);
                            notifyOperatorId(operatorId);                          
                            notifyListener(SessionAction.START_VERIFIER);
                        }else if (result.status == EligibilityStatus.NOT_ELIGIBLE && result.errorCode == ErrorCode.ACCESSTOKEN_INVALID) {
                            Log.w("ELIGIBILITY_FLOW","Invalid access Token");
                            setState(com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_ACCESSTOKEN);
                        }else{
                            identifyOrHandleIneligible(info);
                        }
                    }
                }
                Log.w("ELIGIBILITY_FLOW","</---CHECK_VERIZON_ELIGIBILITY---/>");
                break;
                
            case HANDLE_INELIGIBLITY:
                Log.w("ELIGIBILITY_FLOW","<---HANDLE_INELIGIBLITY--->");
                // Falls back to the DUMMY operator with tracking off and posts the callback step.
                // That step reports NOT_ELIGIBLE unless forceEligible is set, since the dummy mode
                // is sandbox.
                ProcessInfo info = (ProcessInfo)message.obj;
                applyOperator(OPERATOR.DUMMY, "sandbox", false);
                postMessageWithObject(SessionAction.SEND_AFTER_INITIALIZATION_CALLBACK, null);
                ConnectionStatus status = networkStateManager.getCurrentConnection(context);
                int type = status.getType();
                // On type 0 the operator ID -2 is reported and a retry is scheduled when carriers
                // exist. On other connection types -1 is reported and no retry runs.
                if(type == 0){
                    notifyOperatorId(-2);
                    Log.w("ELIGIBILITY_FLOW","Sending message to send after initialization callback");
                    // An existing retryRunnable is reused, so the callback captured by the first
                    // retry stays in effect until restartEligibility clears it.
                    if(retryRunnable == null && !CarrierManager.isCarrierListEmpty()){
                        retryRunnable = new RetryRunnable(info.callback);
                    }
                    Log.w("ELIGIBILITY_FLOW","Scheduling retry runnable");
                    if(retryRunnable != null){
                        // The retry interval is in seconds; an interval of 30 becomes a 30000 ms
                        // delay before IDENTIFY_VERIFIER runs again.
                        workHandler.postDelayed(retryRunnable, NetworkTimeouts.getRetryInterval()*1000);
                    }
                }else{
                    notifyOperatorId(-1);
                }
                Log.w("ELIGIBILITY_FLOW","</---HANDLE_INELIGIBLITY--- />");
                break;

            case SEND_AFTER_INITIALIZATION_CALLBACK:
                Log.w("ELIGIBILITY_FLOW","<---SEND_AFTER_INITIALIZATION_CALLBACK--->");
                // The verifier that posts the first status is the current operator's verifier, or
                // a new DummyEligibilityVerifier when none is installed.
                EligibilityVerifier verifier = null;
                boolean isTracking = false;
                // Send immediate eligibility check on operator to caller
                if (null != currentOperator) {
                    verifier = currentOperator.getVerifier();
                    isTracking = currentOperator.isTrackingStats();
                } else {
                    Log.w("ELIGIBILITY_FLOW","Operator null");
                    verifier =
                            new DummyEligibilityVerifier(new Handler(), this, forceEligible, this,
                                    this, this);
                    verifier.setListener(this);
                }

                // Tracking operators report ELIGIBLE. Otherwise forceEligible outside production
                // mode reports ELIGIBLE with the force flag, and every remaining case reports
                // NOT_ELIGIBLE. The status is posted through a verifier whose listener is this
                // manager.
                if (isTracking) {
                    Log.w("ELIGIBILITY_FLOW","Sending eligible, Operator not null");
                    verifier.postStatus(EligibilityStatus.ELIGIBLE, false);
                } else if (null != currentOperator
                        && !"production".equalsIgnoreCase(currentOperator.getMode())
                        && forceEligible) {
                    Log.w("ELIGIBILITY_FLOW","Sending eligible sandbox , force eligible");
                    verifier.postStatus(EligibilityStatus.ELIGIBLE, forceEligible);
                } else {
                    Log.w("ELIGIBILITY_FLOW","Sending not eligible");
                    verifier.postStatus(EligibilityStatus.NOT_ELIGIBLE, false);
                }
                Log.w("ELIGIBILITY_FLOW","</---SEND_AFTER_INITIALIZATION_CALLBACK---/>");
                break;

            case HANDLE_FORCE_ELIGIBLE:
                Log.w("ELIGIBILITY_FLOW","<---HANDLE_FORCE_ELIGIBLE--->");
                final ConnectionStatus currentConnection =
                        networkStateManager.getCurrentConnection(context);

                // Even when eligibility is forced, production mode or a missing connection keeps
                // the device ineligible, with the state taken from the network.
                if (currentConnection.getState() == ConnectivityState.CONNECTED) {
                    if ("production".equalsIgnoreCase(modeObservable.getValue())) {
                        /* Propagate non-eligibility for devices on production. */
                        Log.w("ELIGIBILITY_FLOW","HANDLE_FORCE_ELIGIBLE::Production, not eligible");
                        updateStateFromNetwork(currentConnection);
                    } else {
                        // An active SPONSORED state is left as it is, so forcing does not demote a
                        // running session.
                        if (stateObservable.getValue() != com.meltario.freewaysdk.android.EligibilityStatus.SPONSORED) {
                            Log.w("ELIGIBILITY_FLOW","HANDLE_FORCE_ELIGIBLE::Eligible");
                            setState(com.meltario.freewaysdk.android.EligibilityStatus.ELIGIBLE_FOR_SPONSORSHIP);
                        }
                        // Sponsorship starts right away when initialization is waiting in
                        // START_SPONSORSHIP.
                        if (InitStateTracker.getState() == InitState.START_SPONSORSHIP) {
                            Log.w("ELIGIBILITY_FLOW","HANDLE_FORCE_ELIGIBLE::Starting sponsorship");
                            Session.startSponsorshipChecked(true);
                        }
                    }
                } else {
                    Log.w("ELIGIBILITY_FLOW","HANDLE_FORCE_ELIGIBLE::No network");
                    updateStateFromNetwork(currentConnection);
                }
                // Apply Dummy operator.
                applyOperator(OPERATOR.DUMMY, "sandbox", true);
                Log.w("ELIGIBILITY_FLOW","</---HANDLE_FORCE_ELIGIBLE---/>");
                break;

            case RELEASE:
                // Drops all pending work and quits the looper, which ends the worker thread.
                // Messages posted after this are not handled.
                workHandler.removeCallbacksAndMessages(null);
                workHandler.getLooper().quit();
                break;

            default:
                // Ignore. Caller sends wrong message.

        }
        return true;
    }    

    private String buildBasicAuth(String sdUrl){
        String param = null;
        String verizonAuth = null;
        
        if(!TextUtils.isEmpty(sdUrl)) {
            Log.w("ELIGIBILITY_FLOW", "SdUrl received");
            String str[] = sdUrl.split("\\?");
            if(str != null && str.length == 2)
            {
                param = str[1];
                Log.w("ELIGIBILITY_FLOW", "Before Base64 encode");
                verizonAuth = "Basic "+ Base64.encodeToString(String.format("%s:%s", "vzServices", param).getBytes(), Base64.NO_WRAP);
                Log.w("ELIGIBILITY_FLOW", "After Base64 encode");
            }
        }
        
        return verizonAuth;
    }
    
    /**
     * Keeps the carrier loop going. While CarrierManager reports pending carriers, the same
     * payload returns to IDENTIFY_VERIFIER; once none remain, it goes to HANDLE_INELIGIBLITY.
     */
    private void identifyOrHandleIneligible(Object obj){
        if(CarrierManager.hasPendingCarriers()){
            Log.w("ELIGIBILITY_FLOW","Sending message to identify verifier");
            postMessageWithObject(SessionAction.IDENTIFY_VERIFIER, obj);
        }else{
            Log.w("ELIGIBILITY_FLOW","Sending message to Handle InEligibility.");
            postMessageWithObject(SessionAction.HANDLE_INELIGIBLITY,obj);
        }
    }
    
    /**
     * The current verifier is released before the shared enum constant is reconfigured, so the old
     * verifier stops reporting before a new one is built. A null operator changes nothing.
     */
    private void applyOperator(OPERATOR operator, String mode, boolean trackingStats){
     // Store operator and create desired verifier
        if (null != operator) {
            releaseVerifier();
            operator.setMode(mode);
            operator.setTrackingStats(trackingStats);
            setupVerifier(operator);           
        }        
    }
    
    /**
     * Builds the verifier class that matches the operator and passes this manager for its callback
     * roles, along with the current forceEligible. All callers run on the worker thread, so each
     * new Handler() binds to the worker looper. The operator name is then saved for
     * findSavedOperator, the native layer is told, and the mode is published. The operator must be
     * non-null, since the switch dereferences it.
     */
    private void setupVerifier(OPERATOR operator) {

        switch (operator) {
            case ATT:
                operator.setVerifier(new UsagePollTask(new Handler(), this, forceEligible, this,
                        this, this));
                break;
            case VERIZON:
                operator.setVerifier(new EligibilityTask(new Handler(), this, forceEligible, this, this, this));
                break;
            case OTHERS:
                operator.setVerifier(new RemoteVerifier(new Handler(), this, forceEligible, this,
                        this, this));
                break;
            case DUMMY:
                operator.setVerifier(new DummyEligibilityVerifier(new Handler(), this, forceEligible, this,
                        this, this));
                break;
            default:
                break;
        }
        storePreviousVerifier(operator.name());
        currentOperator = operator;
        setCurrentVerifierNative(currentOperator);
        if (null != operator) {
            publishMode(operator.getMode());
        }
        if (null != currentOperator.getVerifier()) {
            currentOperator.getVerifier().setListener(this);
        }
    }

    /**
     * Returns the previous run's operator only when nothing relevant changed. The stored SIM
     * codes, operator MCC and MNC and roaming flag must all match the cell, and operatorByName
     * must recognise the stored verifier name. For example, matching codes, the same roaming flag
     * and the stored name "OTHERS" return OTHERS with the stored mode. Any mismatch, a null
     * cellInfo or a stored SIM value of -1 gives null.
     */
    private OPERATOR findSavedOperator(CellInfo cellInfo) {
        OPERATOR operator = null;
        // read saved simMcc and simMnc
        // if not same return null
        final int previousSimMcc = preferences.getInt(ConfigKey.SIM_MCC);
        final int previousSimMnc = preferences.getInt(ConfigKey.SIM_MNC);
        final boolean previousRoaming =
                preferences.getBoolean(ConfigKey.PREVIOUS_OPERATOR_ROMAING_STATE);

        // -1 is the reset value from storeOperatorInfo. Here the current cell is saved so the next
        // run has something to compare; a null cellInfo resets the codes again.
        if (previousSimMcc == -1 || null == cellInfo) {
            Logger.debug(logTag, "355f58123624425f2c40365d36733b6d090f77162a5b2312095d19362d2e5a16305433181f1e");
            storeOperatorInfo(cellInfo);
        } else {

            final int currSimMcc = cellInfo.lac;
            final int currSimMnc = cellInfo.cid;
            Logger.debug(logTag, "28510e272061675f2e15083e381042", previousSimMcc);
            Logger.debug(logTag, "28510e272061675f2e150833381042", previousSimMnc);
            Logger.debug(logTag, "38450a30212f4016105c285d36733b627e", currSimMcc);
            Logger.debug(logTag, "38450a30212f4016105c285d367e3b627e", currSimMnc);
            if (currSimMcc == previousSimMcc && currSimMnc == previousSimMnc) {

                // same sim card
                // compare operator parameters
                final int opMcc = preferences.getInt(ConfigKey.OPERATOR_MCC);
                final int opMnc = preferences.getInt(ConfigKey.OPERATOR_MNC);
                final int cOpMcc = cellInfo.mcc;
                final int cOpMnc = cellInfo.mnc;
                final boolean cOpRoaming = cellInfo.roaming;
                Logger.debug(logTag, "28510e2720617b46264724091442580f0702140c", opMcc);
                Logger.debug(logTag, "28510e2720617b46264724091442580f0a02140c", opMnc);
                Logger.debug(logTag, "38450a30212f40160c45200f1a441730640c7775630f", cOpMcc);
                Logger.debug(logTag, "28510e2720617b46264724091442580f0a02140c", cOpMnc);
                if (cOpMcc == opMcc && cOpMnc == opMnc) {

                    // still connected to the same carrier
                    if (previousRoaming == cOpRoaming) {

                        // Identify if verifier is required
                        final String prevOpr = getPreviousVerifier();
                        // DUMMY, or any other name operatorByName does not know, maps to null, so
                        // a dummy fallback is not reused through this path.
                        if (null != prevOpr) {
                            operator = operatorByName(prevOpr);
                            if (operator == OPERATOR.ATT) {
                                Logger.debug(logTag, "38581731212f1472365828045b661d302d275d5331");
                            } else if (operator == OPERATOR.OTHERS) {
                                Logger.debug(logTag, "38581731212f1472365828045b661d302d275d5331");
                            }
                            return operator;

                        } else {
                            Logger.debug(logTag, "355f583125375152634537180d59173737614253315c23141e4256");
                        }
                    } else {
                        Logger.debug(logTag, "28510e27206155582715350f1e46112d313214442c5428141557583130204053635c365d1f591e2421335158371b652f1e440d302a285a51635b30111710283021375d593646650b1e4211242d244618");
                    }
                } else {
                    Logger.debug(logTag, "34401d3025355b4463762d1c15571d266a");
                }
            } else {
                Logger.debug(logTag, "285915622720465263762d1c15571d266a");
            }
        }
        Logger.debug(logTag, "2d550a2b2228514463592a1c1f591625642746592e15261c18581d6222205d5a26516b");

        return operator;
    }

    /**
     * Maps a stored enum name to ATT, VERIZON or OTHERS and gives it the stored ENVIRONMENT_MODE.
     * Any other name, DUMMY included, and null return null. Because setMode ignores an empty
     * stored mode, the constant then keeps the mode it last had.
     */
    private OPERATOR operatorByName(String previousOperator) {
        OPERATOR savedOp = null;
        if (OPERATOR.ATT.name().equals(previousOperator)) {
            savedOp = OPERATOR.ATT;
        }

        if (OPERATOR.VERIZON.name().equals(previousOperator)) {
            savedOp = OPERATOR.VERIZON;
        }else if (OPERATOR.OTHERS.name().equals(previousOperator)) {
            savedOp = OPERATOR.OTHERS;
        }
        
        if (null != savedOp) {
            savedOp.setMode(getEnvironmentMode());
        }

        return savedOp;
    }

    /**
     * Detaches and releases the live verifier, clears it from the shared enum constant and forgets
     * currentOperator. Calling it again with no operator does nothing.
     */
    private final void releaseVerifier() {
        if (null != currentOperator) {
            final EligibilityVerifier verifier = currentOperator.getVerifier();
            if (null != verifier) {
                verifier.removeListener(this);
                verifier.release();
                currentOperator.setVerifier(null);
            }
            currentOperator = null;
        }
    }

    /**
     * Returns the current eligibility state.
     * 
     * @return current eligibility state.
     */
    public com.meltario.freewaysdk.android.EligibilityStatus getState() {
        return stateObservable.getValue();
    }

    @Override
    public void initialize() {
        // Resolves every collaborator from ServiceLocator and takes the first network snapshot.
        // Until this runs, preferences, networkStateManager and the checkers are null.
        preferences = ServiceLocator.get(ConfigStore.class);
        config = ServiceLocator.get(SdkConfig.class);
        networkStateManager = ServiceLocator.get(NetworkStateManager.class);
        domainCache = ServiceLocator.get(DomainCacheManager.class);
        final Context ctx = ContextProvider.getContext();
        lastNetworkState = networkStateManager.getCurrentConnection(ctx);
        eligibilityChecker = ServiceLocator.get(ManifestChecker.class);
        verizonManager = ServiceLocator.get(EligibilityChecker.class);
        statsManager = ServiceLocator.get(StatsManager.class);
    }

    /**
     * Returns error code after attempting to start sponsored session.
     * <p/>
     * It will reflect possible reasons for failure, if the current eligibility
     * state warrants this. If the current eligibility state denotes an active
     * sponsorship session, ErrorCode.NONE would be returned.
     * 
     * @return errors error codes
     */
    public ErrorCode startSponsorship() {
        // Only ELIGIBLE_FOR_SPONSORSHIP switches to SPONSORED and starts the native session. Any
        // other state returns its error from mapStateToResult with warnings kept: INELIGIBLE_WIFI
        // gives ErrorCode.INELIGIBLE, and SPONSORED gives NONE without a second start.
        ErrorCode errorResult = ErrorCode.NONE;
        /* It's safe to call this message as many times as needed. Do nothing if we are in a state.
         * which does not perform a switch. */
        com.meltario.freewaysdk.android.EligibilityStatus state = stateObservable.getValue();
        if (state == com.meltario.freewaysdk.android.EligibilityStatus.ELIGIBLE_FOR_SPONSORSHIP) {
            nativeStartSponsoredSession();
            // setState here can also deliver a pending InitCallback as onEligible, since SPONSORED
            // maps to NONE.
            setState(com.meltario.freewaysdk.android.EligibilityStatus.SPONSORED);
        } else {
            errorResult = mapStateToResult(state, false);
        }
        return errorResult;
    }

    /**
     * Stops the sponsored session.
     * <p/>
     * If the session is still eligible, the state returns to
     * ELIGIBLE_FOR_SPONSORSHIP, otherwise it is derived from the current network.
     * 
     * @return always ErrorCode.NONE
     */
    public ErrorCode stopSponsorship(boolean local, boolean withoutListener) {
        // With an operator installed, the state returns to ELIGIBLE_FOR_SPONSORSHIP only when
        // withoutListener is false, the state is SPONSORED and the verifier still reports
        // ELIGIBLE. Otherwise the state is recomputed from the network. The direct setValue skips
        // notifyInitialization, and the native session stops in every case.
        if (currentOperator != null) {
            if (withoutListener || stateObservable.getValue() != com.meltario.freewaysdk.android.EligibilityStatus.SPONSORED
                    || currentOperator.getVerifier().getCurrentStatus() != EligibilityStatus.ELIGIBLE) {
                ConnectionStatus currentStatus =
                        networkStateManager.getCurrentConnection(ContextProvider.getContext());
                updateStateFromNetwork(currentStatus);
            } else {
                stateObservable.setValue(com.meltario.freewaysdk.android.EligibilityStatus.ELIGIBLE_FOR_SPONSORSHIP);
            }
        }
        nativeStopSponsoredSession(local);
        ErrorCode errorResult = ErrorCode.NONE;
        return errorResult;
    }

    /**
     * skipWarnings separates automatic state changes, for which setState passes true, from user
     * calls such as startSponsorship, which pass false. Wi-Fi and WWAN ineligibility map to NONE
     * when skipped and to INELIGIBLE otherwise.
     */
    private ErrorCode mapStateToResult(com.meltario.freewaysdk.android.EligibilityStatus state, boolean skipWarnings) {
        ErrorCode result = ErrorCode.NONE;

        switch (state) {
            case INELIGIBLE_NO_NETWORK:
                /* We don't prompt anything for this. Change may be announced. */
                result = ErrorCode.DEVICE_OFFLINE;
                break;

            case INELIGIBLE_WIFI:
            case INELIGIBLE_WWAN:
                // skip warnings from auto check
                if (skipWarnings) {
                    result = ErrorCode.NONE;
                } else {
                    result = ErrorCode.INELIGIBLE;
                }
                break;
                
            case INELIGIBLE_DEVKEY:
                result = ErrorCode.DEVKEY_INVALID;
                break;

            case INELIGIBLE_ACCESSTOKEN:
                result = ErrorCode.ACCESSTOKEN_INVALID;
                break;

            case INELIGIBLE_UNKNOWN:
                /* Change may be announced. */
                result = ErrorCode.UNKNOWN;
                break;

            case ELIGIBLE_FOR_SPONSORSHIP:
            case SPONSORED:
                result = ErrorCode.NONE;
                break;
        }
        return result;
    }

    private void notifyInitialization(ErrorCode result) {
        // Delivers the InitCallback once per start. NONE and INELIGIBLE both count as eligible, so
        // with automatic states even INELIGIBLE_WWAN or INELIGIBLE_WIFI produce onEligible.
        // DEVICE_OFFLINE, DEVKEY_INVALID, ACCESSTOKEN_INVALID and UNKNOWN produce onIneligible.
        if (!callbackSent && null != initCallback) {
            // callbackSent is set before the callback runs, so a setState triggered from inside
            // the callback does not deliver it again.
            callbackSent = true;
            synchronized (initCallback) {
                InitCallback callback = initCallback;
                if (null != callback) {
                    Log.w("ELIGIBILITY_FLOW","Sending after initialization callback to client");
                    if (result == ErrorCode.NONE || result == ErrorCode.INELIGIBLE) {
                        notifiedEligible = true;
                        callback.onEligible();
                    } else {
                        notifiedEligible = false;
                        callback.onIneligible(result);
                    }
                    initCallback = null;
                }
            }
        }
    }

    private void setState(com.meltario.freewaysdk.android.EligibilityStatus status) {
        // Every state change here also tries the pending InitCallback. For example,
        // INELIGIBLE_NO_NETWORK maps to DEVICE_OFFLINE and yields onIneligible(DEVICE_OFFLINE).
        stateObservable.setValue(status);
        notifyInitialization(mapStateToResult(status, true));
    }

    @Override
    public void onStatusChanged(EligibilityStatus newStatus) {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.meltario.freewaysdk.android.EligibilityVerifier.StatusListener
     * #onResult
     * (com.meltario.freewaysdk.android.EligibilityVerifier.EligibilityStatus,
     * com.meltario.freewaysdk.android.ErrorCode[])
     */
    @Override
    public void onResult(EligibilityStatus status, ErrorCode... error) {
        // Translates verifier reports into the public state. ELIGIBLE moves to
        // ELIGIBLE_FOR_SPONSORSHIP unless the state is already SPONSORED, and starts a waiting
        // sponsorship. NOT_ELIGIBLE and VERIFICATION_ERROR first end an active session, then set
        // an ineligible state.
        Logger.debug(logTag, "325e0b2b202414592d63200f1256010f252f5d502646313e1a5c142025225f1622452c53");
        final com.meltario.freewaysdk.android.EligibilityStatus lastState = stateObservable.getValue();
        
        /* We just update our state here. Currently we don't relay incoming error to the caller. */
        if (status == EligibilityStatus.ELIGIBLE) {
            if (lastState != com.meltario.freewaysdk.android.EligibilityStatus.SPONSORED) {
                setState(com.meltario.freewaysdk.android.EligibilityStatus.ELIGIBLE_FOR_SPONSORSHIP);
                if (InitStateTracker.getState() == InitState.START_SPONSORSHIP) {
                    Session.startSponsorshipChecked(true);
                }
            }
        } else if (status == EligibilityStatus.NOT_ELIGIBLE) {
            if (lastState == com.meltario.freewaysdk.android.EligibilityStatus.SPONSORED) {
                Logger.debug(logTag, "3e5c11252d235d5a2a413c5d1d51112e212514572d51650a1e10193021615d586346351215431730212514453754311855103b23282d5d582415360914402b322b2f47593150212e1e430b2b2b2f1a");
                Session.stopSponsorshipChecked(false, true);
            }            
            // The reported error is used only when ATT is enabled, its checker uses a custom
            // endpoint and an error came with the result. Otherwise the state reflects the current
            // network.
            if(attEnabled && eligibilityChecker.isUseCustomEndPoint() && error != null && error.length>0){
                setState(mapResultToState(error[0]));
            }else{
                ConnectionStatus currentStatus = networkStateManager.getCurrentConnection(ContextProvider.getContext());
                updateStateFromNetwork(currentStatus);
            }
        } else if (status == EligibilityStatus.VERIFICATION_ERROR) {
            if (lastState == com.meltario.freewaysdk.android.EligibilityStatus.SPONSORED) {
                Logger.debug(logTag, "3e5c11252d235d5a2a413c5d1d51112e212514572d51650a1e10193021615d586346351215431730212514453754311855103b23282d5d582415360914402b322b2f47593150212e1e430b2b2b2f1a");
                Session.stopSponsorshipChecked(false, true);
            }
            // For example, VERIFICATION_ERROR with DEVKEY_INVALID becomes INELIGIBLE_DEVKEY, and
            // with a null array it becomes INELIGIBLE_UNKNOWN.
            if (error != null) {         
                setState(mapResultToState(error[0]));                
            }else{
                setState(com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_UNKNOWN);
            }
        }
    }

    private com.meltario.freewaysdk.android.EligibilityStatus mapResultToState(ErrorCode error) {
        // Only DEVKEY_INVALID and DEVICE_OFFLINE have states of their own. Every other code,
        // ACCESSTOKEN_INVALID included, becomes INELIGIBLE_UNKNOWN.
        com.meltario.freewaysdk.android.EligibilityStatus eligibilityStatus = null;
        switch (error) {

            case DEVKEY_INVALID:
                eligibilityStatus = com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_DEVKEY;
                break;

            case DEVICE_OFFLINE:
                eligibilityStatus = com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_NO_NETWORK;
                break;

            case INELIGIBLE:
            case INVALID_ARGUMENT:
            case INVALID_STATE:
            case SERVER_UNAVAILABLE:
            case UNKNOWN:
                eligibilityStatus = com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_UNKNOWN;
                break;

            default:
                eligibilityStatus = com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_UNKNOWN;
                break;
        }
        return eligibilityStatus;
    }

    @Override
    public void onNetworkChanged(Intent connectivityIntent, ConnectionStatus connectionStatus) {
        Logger.debug(logTag, "325e0b2b202414592d7b20090c5f0a29113150573750651c0b5956");
        // Type 1 resets the stored SIM and operator codes, so the next findSavedOperator sees -1
        // and cannot reuse the saved operator.
        if(connectionStatus.getType() == 1 ){
            storeOperatorInfo((CellInfo)null);
        }       
        onNetworkChanged(connectionStatus);
    }

    private void updateStateFromNetwork(ConnectionStatus connectionStatus) {

        // NO_CONNECTION and NOT_CONNECTED give INELIGIBLE_NO_NETWORK. A connected type 0 gives
        // INELIGIBLE_WWAN, and any other connected type gives INELIGIBLE_WIFI. Other states, such
        // as CONNECTING, give INELIGIBLE_UNKNOWN.
        ConnectivityState status = connectionStatus.getState();
        if (status == ConnectivityState.NO_CONNECTION || status == ConnectivityState.NOT_CONNECTED) {

            /* We don't prompt anything for this. Change may be announced. */
            setState(com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_NO_NETWORK);
        } else if (status == ConnectivityState.CONNECTED) {

            final com.meltario.freewaysdk.android.EligibilityStatus state =
                    connectionStatus.getType() == 0 ? com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_WWAN
                            : com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_WIFI;
            /* Change has no new relevance in this case and cannot be announced. */
            setState(state);
        } else {
            /* Change may be announced. */
            setState(com.meltario.freewaysdk.android.EligibilityStatus.INELIGIBLE_UNKNOWN);
        }
    }

    /**
     * Method which implements the logic of performing eligibility checks due to
     * potential network changes.
     * 
     * @param activeNet
     */
    protected void onNetworkChanged(ConnectionStatus activeNet) {
        // Compares the new status with lastNetworkState using ConnectionStatus.equals. A change
        // ends an active sponsored session or, failing that, recomputes the state, and a change to
        // CONNECTED also restarts eligibility. lastNetworkState is updated only at the end, so
        // each branch compares against the previous status.
        Logger.debug(logTag, "325e0b2b2024145e225b21111e7e1d36332e465d1645211c0f55582334281a");
        if(null != lastNetworkState && null != lastNetworkState.getState()){
            Logger.debug(logTag, "087e1d36332e465d104124090e43", lastNetworkState.getState().toString());
            Logger.debug(logTag, "2f4908277e",  lastNetworkState.getType());
            Logger.debug(logTag, "35550f620a2440412c472e2e0f510c3737610e", activeNet.getState().toString());
            Logger.debug(logTag, "2f4908277e", activeNet.getType());
        }
        if (null == lastNetworkState || !lastNetworkState.equals(activeNet)) {
            Logger.debug(logTag, "35550c352b335f16205d24131c5558242b345a526d150011125711202d2d5d423a15785d1d51143121");
            if (stateObservable.getValue() == com.meltario.freewaysdk.android.EligibilityStatus.SPONSORED) {
                Session.stopSponsorshipChecked(false, true);
            } else {
                updateStateFromNetwork(activeNet);
            }
        }

        switch (activeNet.getState()) {
            case CONNECTED:
                Logger.debug(logTag, "38510b277e6177592d5b201e0f551c");
                if ((null != lastNetworkState && lastNetworkState.equals(activeNet))) {
                    /* We are re-connected to the same network. */
                } else {
                    /* We change networks, re-start the retry logic. */
                    restartEligibility();
                }
                break;

            case CONNECTING:
                Logger.debug(logTag, "38510b27647b14752c5b2b181844112d2a");
                updateStateFromNetwork(activeNet);
                break;

            case NO_CONNECTION:
            case NOT_CONNECTED:
                updateStateFromNetwork(activeNet);
                Logger.debug(logTag, "38510b27647b14782c41653e145e1627273551526349395d355f58012b2f5a5320412c121510043e64135b572e5c2b1a55");
                // Reads lastNetworkState, which initialize() sets. The branch only logs and
                // cancels no pending retry.
                if (lastNetworkState.getState() != ConnectivityState.NOT_CONNECTED && lastNetworkState
                                .getState() != ConnectivityState.NO_CONNECTION) {
                    /* We switch networks but previous retry may be still needed. */
                    Logger.debug(logTag, "2f5f0c23286177592d5b201e0f590e2b3038147a2c4631");
                }
                break;
        }

        lastNetworkState = activeNet;
        if (null != lastNetworkState && null != lastNetworkState.getState()) {
            Logger.debug(logTag, "2e401c2330245016307b20090c5f0a291735554236466547",
                    lastNetworkState.getState().toString());
        }
    }

    /**
     * Restarts the eligibility check.
     */
    protected void restartEligibility() {
        // With a retry pending, the whole worker queue is cleared, dropping the retry and any
        // queued step, before a fresh start is posted. Without one, queued steps stay and the new
        // start runs after them.
        if (null != workHandler && null != retryRunnable) {
            workHandler.removeCallbacksAndMessages(null);
            retryRunnable = null;
        }
        notifyListener(SessionAction.START_ELIGIBILITY_PROCESS);
    }

    /**
     * Clears the previous operator and restarts the eligibility check.
     */
    protected void resetEligibility() {
        // Clearing the stored verifier name makes findSavedOperator return null, so the restarted
        // run checks a carrier or the server again.
        storePreviousVerifier(null);
        preferences.set(ConfigKey.PREVIOUS_OPERATOR_ID, "-100");
        restartEligibility();
    }

    /**
     * Force eligibility regardless of network condition.
     */
    public void setForceEligible(boolean force) {
        
        // The static flag affects every instance and each verifier built later. The live verifier
        // is updated directly, and the restart makes START_ELIGIBILITY_PROCESS take the forced
        // path.
        forceEligible = force;
        if (currentOperator != null) {
            currentOperator.getVerifier().setNetworkCheckEnabled(force);
        }
        nativeSetForceEligible(force);
        restartEligibility();
    }

    public void setAttEnabled(boolean enabled) {
        // The restart is posted before the field changes, and the worker reads attEnabled when
        // IDENTIFY_VERIFIER runs. Before a positive InitCallback only the field is updated.
        if (notifiedEligible && attEnabled != enabled) {
            restartEligibility();
        }
        attEnabled = enabled;
    }
    
    public void setVerizonEnabled(boolean enabled) {
        if (notifiedEligible && verizonEnabled != enabled) {
            restartEligibility();
        }
        verizonEnabled = enabled;
    }

    /**
     * Clears eligibility from force.
     */
    public void clearForceEligible() {
        // Also turns attEnabled off, and unlike setForceEligible it posts no restart, so the
        // current operator stays until the next check.
        forceEligible = false;
        if (currentOperator != null) {
            currentOperator.getVerifier().setNetworkCheckEnabled(false);
        }
        nativeSetForceEligible(false);
        attEnabled = false;
    }

    /**
     * Sets the network monitoring technique to be used.
     * 
     * @param enable flag specifying whether monitoring should be enabled or
     *            not.
     */
    public void setNetworkMonitoring(boolean enable) {
        /* Defer this call to the network state manager. */
        networkStateManager.requestRefresh(context, enable);
    }

    /**
     * Verifies the existing authentication token by reporting a session state change.
     * 
     * @param action string representation of the session state.
     * @return A flag specifying whether the token was accepted.
     */
    final boolean verifyAuthToken(String action) {
        // Reports the session state with the stored token. With no token, or on a 401 answer, the
        // auth data is wiped and a new run is queued carrying a ProxyChangeTask for this action.
        // Only a success with a body returns true; any other failure, including an interrupted
        // request, returns false.
        final ProxyChangeTask changeTask = new ProxyChangeTask(this, action);

        try {
            final String authToken = preferences.getString(ConfigKey.AUTH_TOKEN);
            if (TextUtils.isEmpty(authToken)) {
                startEligibilityProcess(changeTask);
            } else {
                final WebResponse result = ApiRequests.postSessionState(authToken, action, true);
                Logger.debug(logTag, "28550b312d2e5a16104124091e100a2737315b5830506547", result.statusCode);
                if (result.status == ResponseStatus.SUCCESS && null != result.body.data) {
                    Logger.debug(logTag, "28550b312d2e5a16104124091e545817342555422651652e0e531b27373252432f593c5d145e583121334253311b");
                    return true;
                } else if (result.statusCode == 401) {
                    startEligibilityProcess(changeTask);
                    Logger.debug(logTag, "28550c62172447452a5a2b5d2844193621610e1602562618084358362b2a515863503d0d12421d266a");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.debug(logTag, "28550b312d2e5a16104124091e545817342555422651651b1a59142720615b586346200f0d550a6c");
        return false;
    }

    @Override
    public void startEligibilityProcess(OperatorAction callback) {
        // Forgets the token, stats flag, proxies, saved verifier and operator ID and publishes a
        // null mode, so needsReauth sees an empty token and the next run contacts the server. The
        // callback rides in Message.obj, and the generic path runs it after a successful
        // authentication.
        String lastAuthToken = preferences.getString(ConfigKey.AUTH_TOKEN);
        // The token itself is not written to the log
        Logger.debug(logTag, "3e48082b36245016375a2e18151042",
                TextUtils.isEmpty(lastAuthToken) ? lastAuthToken : "****");

        preferences.set(ConfigKey.AUTH_TOKEN, null);
        preferences.set(ConfigKey.COLLECT_NON_SPONSORED_STATS, false);

        preferences.set(ConfigKey.SANDBOX_PROXY, null);
        preferences.set(ConfigKey.PRODUCTION_PROXY, null);
        storePreviousVerifier(null);
        preferences.set(ConfigKey.PREVIOUS_OPERATOR_ID, "-100");
        publishMode(null);       
        Message message = workHandler.obtainMessage(SessionAction.START_ELIGIBILITY_PROCESS.ordinal());
        if(null != callback){
            message.obj = callback;
        }
        message.sendToTarget();
    }
    
    /**
     * Stores the operator and SIM codes of the given cell, or resets them when null.
     * 
     * @param cellInfo
     */
    private void storeOperatorInfo(CellInfo cellInfo){
        // preferences is fetched here when it has not been resolved yet, so this method works even
        // before initialize().
        if (preferences == null) {
            preferences = ServiceLocator.get(ConfigStore.class);
        }
        if (null == cellInfo) {
            // reset values
            preferences.set(ConfigKey.OPERATOR_MCC, -1);
            preferences.set(ConfigKey.OPERATOR_MNC, -1);
            preferences.set(ConfigKey.SIM_MCC, -1);
            preferences.set(ConfigKey.SIM_MNC, -1);
            preferences.set(ConfigKey.PREVIOUS_OPERATOR_ROMAING_STATE, false);
        } else {
            Logger.debug(logTag, "28510e2b2a2614593350371c0f5f0a78640c77756308", cellInfo.mcc);
            Logger.debug(logTag, "28510e2b2a2614593350371c0f5f0a78640c7a756308", cellInfo.mnc);
            Logger.debug(logTag, "28510e2b2a2614452a587f5d36733b6279", cellInfo.lac);
            Logger.debug(logTag, "28510e2b2a2614452a587f5d367e3b6279", cellInfo.cid);
            // The cell's lac and cid are what is stored as SIM_MCC and SIM_MNC, and they match the
            // fields findSavedOperator compares.
            preferences.set(ConfigKey.OPERATOR_MCC, cellInfo.mcc);
            preferences.set(ConfigKey.OPERATOR_MNC, cellInfo.mnc);
            preferences.set(ConfigKey.SIM_MCC, cellInfo.lac);
            preferences.set(ConfigKey.SIM_MNC, cellInfo.cid);
            preferences.set(ConfigKey.PREVIOUS_OPERATOR_ROMAING_STATE, cellInfo.roaming);
        }
    }

    private void publishMode(String mode) {
        modeObservable.setValue(mode);
    }

    /*
     * (non-Javadoc)
     * @see com.meltario.freewaysdk.android.ModeListener#onModeChanged(java.lang.String)
     */
    @Override
    public void onModeChanged(String mode) {
        // Normalizes before publishing: null or empty becomes "sandbox", and other values are
        // lower-cased, so "PRODUCTION" becomes "production".
        if (TextUtils.isEmpty(mode)) {
            mode = "sandbox";
        }
        mode = mode.toLowerCase();
        publishMode(mode);
    }

    final void checkSponsorshipSwitch(String mode) {
        // Check for sponsorship switch
        boolean startSponsorship = false;
        // Acts only for access modes other than ALWAYS and NEVER, while sponsorship is requested,
        // a previous mode is stored and the new mode differs from it. stop is true when the mode
        // matches the string StringUtils.decode returns; PRODUCTION access then posts STOP and
        // otherwise START, and SANDBOX access does the reverse.
        AccessMode access = FreewayConfig.getAccessMode();
        // check for auto sponsor switch
        if (access != AccessMode.ALWAYS && access != AccessMode.NEVER) {
            final String prevMode = getEnvironmentMode();
            startSponsorship = InitStateTracker.getState() == InitState.START_SPONSORSHIP;
            if (startSponsorship && !TextUtils.isEmpty(prevMode) && !prevMode.equalsIgnoreCase(mode)) {
                boolean stop = !TextUtils.isEmpty(mode) && mode.equalsIgnoreCase(StringUtils.decode("28713606060e6c"));

                switch (access) {
                    case PRODUCTION:
                        postSessionState(stop ? SessionState.STOP : SessionState.START);
                        break;

                    case SANDBOX:
                        postSessionState(stop ? SessionState.START : SessionState.STOP);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets a single global callback receiving response code notifications.
     * 
     * @param callback Receiver handling code notifications.
     */
    public static void setGlobalCallback(ResponseCodeListener callback) {
        globalCallback = callback;
    }

    /**
     * Clears the global call back
     * 
     * @param callback
     */
    public static void clearGlobalCallback(ResponseCodeListener callback) {
        globalCallback = null;
    }

    public void refreshNetworkState() {
        // Passes the current connection to the stats manager and then through onNetworkChanged,
        // which restarts eligibility only if the connection differs from lastNetworkState.
        final StatsManager statsMgr = ServiceLocator.get(StatsManager.class);
        if (null != networkStateManager && null != context) {
            ConnectionStatus connection = networkStateManager.getCurrentConnection(context);            
            statsMgr.updateConnection(connection);
            onNetworkChanged(connection);
        }
    }    
    
    // Notifies the previously saved operator id and resets the stored value
    private void restorePreviousOperator() {
        // The stored ID is reset to -100 before observers are notified, so a restored ID is
        // reported once.
        final int operatorId = preferences.getInt(ConfigKey.PREVIOUS_OPERATOR_ID);
        preferences.set(ConfigKey.PREVIOUS_OPERATOR_ID, Integer.parseInt("-100"));
        notifyOperatorId(operatorId);
    }

    private void notifyOperatorId(int operatorId) {
        // notify observers
        mainHandler.post(new PreviousOperatorTask(this, operatorId));
    }

    // Store the previous verifier for later use
    private void storePreviousVerifier(String operatorName) {
        // A null name clears the entry, after which findSavedOperator returns null.
        preferences.set(ConfigKey.PREVIOUS_VERIFIER, operatorName);
    }

    private String getPreviousVerifier() {
        return preferences.getString(ConfigKey.PREVIOUS_VERIFIER);
    }    

    // Applies the Verizon authorization and proxy data after an eligible verifier result
    protected void onVerifierResult(EligibilityResult result) {
        // Acts only on ELIGIBLE. The Basic header is rebuilt from the latest auth response, and
        // the proxy address and port go to domainCache. A null auth response skips both updates,
        // but polling is still restarted.
        if (result.status == EligibilityStatus.ELIGIBLE) {
            final AuthResponseState currentState = verizonManager.getAuthResponse();
            if (null != currentState) {
                final String verizonAuth = buildBasicAuth(currentState.sdUrl);
                Log.i(logTag, "setVerizonDataOnEligibility -> verizon Auth set");
                nativeSetVerizonAuth(verizonAuth);

                // Store updated data
                domainCache.updateVerizonProxy(currentState.proxyIp, currentState.sdPort);
            }

            if (null != currentOperator) {
                final EligibilityVerifier verifier = currentOperator.getVerifier();
                // Restart timer
                if (null != verifier) {
                    verifier.startPolling(false);
                }
            }
        }

    }
    
    
    
    /**
     * Posted to workHandler, so it runs on the worker thread. It starts a new carrier round with
     * the callback captured at creation and the current attEnabled.
     */
    private class RetryRunnable implements Runnable{

        private OperatorAction callback; 
        public RetryRunnable(OperatorAction callback){
            this.callback = callback;
        }
        @Override
        public void run() {
            Log.w("ELIGIBILITY_FLOW","EligibilityRetryRunnable. Sending message to identify verifier");
            ProcessInfo info = new ProcessInfo();
            info.callback = callback;
            info.attEnabled = attEnabled;
            CarrierManager.markRefreshNeeded();
            postMessageWithObject(SessionAction.IDENTIFY_VERIFIER, info);
        }
    }
    
    
    /**
     * Payload carried in Message.obj from START_ELIGIBILITY_PROCESS through the carrier steps to
     * HANDLE_INELIGIBLITY and the retry.
     */
    private class ProcessInfo {
        OperatorAction callback;
        boolean attEnabled;
    }

    /**
     * JNI hooks that mirror the chosen verifier, the force flag, the sponsored session and the
     * auth header into native code.
     */
    private native void setCurrentVerifierNative(OPERATOR operator);
    
    final native void setModeNative(boolean isSandboxed);

    private native void nativeSetForceEligible(boolean enabled);

    private static native void nativeStartSponsoredSession();

    private static native void nativeStopSponsoredSession(boolean local);

    private static native void nativeSetVerizonAuth(String auth);
}
