/*
 * Drives a sponsored-data Session: initialize() fetches CatalogManager, AppSettings and
 * ClientConfig through ServiceLocator, and initializeSDK then applies configuration as name/value
 * settings and calls Session.initialize with an InitCallback wrapping the caller's callback. When
 * that callback reports ErrorCode.NONE, the manager applies the simulated carrier, registers
 * itself for eligibility events and may start sponsorship. onEligibilityChanged maps each
 * EligibilityStatus to a private sponsorship state, calling RequestCallback.disconnectVpn for most
 * ineligible statuses, then passes the status to registered observers, reports operator detection
 * and asks the catalog to notify. onResponseCode takes an operator id and either uploads metadata
 * again or refreshes the catalog.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.catalog.ApiEndpoints;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.util.SetupProgressListener;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.CarrierManager;
import com.meltario.freewaysdk.android.EligibilityCallback;
import com.meltario.freewaysdk.android.EligibilityListener;
import com.meltario.freewaysdk.android.EligibilityStatus;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.ResponseCodeListener;
import com.meltario.freewaysdk.android.Session;
import com.meltario.freewaysdk.android.base.FreewayConfig;
import com.meltario.vpn.state.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;

public class FreewaySDKManager implements ServiceLocator.ServiceModule, ResponseCodeListener, EligibilityListener {


	/**
	 * ELIGIBLE is set only where Session.startSponsorship is called, and a later status replaces
	 * it; NO_NETWORK is set only by INELIGIBLE_NO_NETWORK.
	 */
	private enum SponsorshipState { SPONSORED, NON_SPONSORED, ELIGIBLE , NO_NETWORK}

	private  final Context context;
	/**
	 * A StatusNotifier, so notifyObservers calls onEligibilityChanged on each added listener.
	 */
	private final ObserverList<EligibilityListener, EligibilityStatus> statusObservers;
	/**
	 * Optional; each onSetupStep call checks it for null, though callMetaDataApi hands it to
	 * uploadMetaData as it is.
	 */
	private SetupProgressListener statusListener;

	private CatalogManager offerManager;
	private AppSettings config;
	private ClientConfig campaignConfig;
	/**
	 * Set only when initialization reports ACCESSTOKEN_INVALID and cleared at once by
	 * retryAccessToken, so later retryAccessToken calls do nothing until it is set again.
	 */
	private boolean pendingTokenRefresh = false;
	/**
	 * Zero means no timing is pending; whichever of InitCallback.onEligibilityError and
	 * onResponseCode runs first logs the duration and zeroes it, so only that one is logged per
	 * initializeSDK.
	 */
	private long initStartTime = 0;
	/**
	 * Set from each InitCallback result other than ACCESSTOKEN_INVALID (true only for NONE) and
	 * cleared by resetSession; while false, onEligibilityChanged ignores every status.
	 */
	private boolean sdkInitialized;
	private SponsorshipState sponsorship = SponsorshipState.NON_SPONSORED;
	private SponsorshipState previousSponsorship = null;

	/**
	 * Only stores the context; initialize() must run before initializeSDK or any method that reads
	 * config, offerManager or campaignConfig, which stay null until then.
	 */
	public FreewaySDKManager(Context context) {
		this.context = context;
		this.statusObservers = new StatusNotifier(this);
	}

	/**
	 * Sets the status listener. This should be set before invoking {@link #initializeSDK(EligibilityCallback) initializeSDK},
	 * so we can receive the updates during the setup process. Once the setup is completed or failed, call {@link #clearStatusListener()}
	 */
	public void setStatusListener(final SetupProgressListener statusListener) {
		this.statusListener = statusListener;
	}

	/**
	 * Removes the setup progress listener
	 */
	public void clearStatusListener() {
		this.statusListener = null;
	}

	/**
	 * Initializes the SponsoredData backend session
	 * @param callback The callback to receive the initialization result
	 */
	public void initializeSDK(final EligibilityCallback callback) {

		Logger.debug("FreewaySDKManager", "initializeSDK api call");

		// Start of the timing that InitCallback or onResponseCode closes.
		initStartTime = System.currentTimeMillis();
		Utils.logApiDuration(0, initStartTime, "initializeSDK");


		if (statusListener != null)
		{
			statusListener.onSetupStep(SetupProgressListener.SetupStep.INITIALIZING);
		}

		//Initialize SDK
		appUserId = config.getString(AppSettings.ConfigKey.APP_USER_ID, true);
		// appUserId is re-read above so a value saved after initialize() is used; settings are
		// applied before the session starts, and the ErrorCode returned here is discarded.
		initializeSessionParams();

		Session.addEligibilityCallback(this);
		ErrorCode errorCode;
		// The code returned here is only logged; the outcome reaches callback through
		// InitCallback.onEligibilityError.
		errorCode = Session.initialize(deviceId, appUserId, new InitCallback(callback), context);
		Logger.debug("TAG", "initializeSDK : "+errorCode);
	}

	/**
	 * Closes the session and clears both sponsorship and sdkInitialized, so eligibility events are
	 * dropped until a later initializeSDK succeeds.
	 */
	public void resetSession() {
		Session.removeEligibilityCallback(null);
		Session.close();
		sponsorship = SponsorshipState.NON_SPONSORED;
		sdkInitialized = false;
	}

	public void addStatusObserver(final EligibilityListener listener) {
		statusObservers.addObserver(listener);
	}

	public void removeStatusObserver(final EligibilityListener listener) {
		statusObservers.removeObserver(listener);
	}

	@Override
	public void onEligibilityChanged(EligibilityStatus status) {
		Utils.showToast("Status : " + status.toString(), Toast.LENGTH_LONG, true);
			Logger.debug("TAG", "onStatusChange in FreewaySDKManager with status: " + status);
			// Statuses arriving before a successful initialization, or after resetSession, are
			// dropped entirely, observers included.
			if (sdkInitialized) {
				// The switch has no default, so a status not listed keeps the previous sponsorship
				// but still goes to observers and the steps below.
				switch (status) {
					// These three end sponsorship and drop the VPN connection through
					// RequestCallback.disconnectVpn.
					case INELIGIBLE_UNKNOWN:
					case INELIGIBLE_WWAN:
					case INELIGIBLE_DEVKEY:
						sponsorship = SponsorshipState.NON_SPONSORED;
						RequestCallback.disconnectVpn();
						break;

					// A token problem goes to the application's handleSessionError(false) instead
					// of disconnecting here.
					case INELIGIBLE_ACCESSTOKEN:
						sponsorship = SponsorshipState.NON_SPONSORED;
						resetEligibility();
						break;

					case INELIGIBLE_NO_NETWORK:
						// Kept apart from NON_SPONSORED so the saveOperatorId(-2) step below is
						// skipped; it is still reported as "0".
						sponsorship = SponsorshipState.NO_NETWORK;
						RequestCallback.disconnectVpn();
						break;

					case INELIGIBLE_WIFI:
						RequestCallback.disconnectVpn();
						// Checked before the state is overwritten, so the toast shows only when
						// WiFi ends an active sponsorship.
						if(sponsorship == SponsorshipState.SPONSORED) {
							showWifiDetectionToast();
						}
						sponsorship = SponsorshipState.NON_SPONSORED;
						break;

					case SPONSORED:
						sponsorship = SponsorshipState.SPONSORED;
						break;

					case ELIGIBLE_FOR_SPONSORSHIP:
						//Starting new session only if we are not already sponsored
						if(sponsorship != SponsorshipState.SPONSORED) {
							sponsorship= SponsorshipState.ELIGIBLE;
							// The ErrorCode from startSponsorship only goes to the log; the state
							// stays ELIGIBLE until a later status replaces it.
							Logger.debug("TAG", "error code from startSponsoredSession inside onStatus callback " + Session.startSponsorship().toString());
						} else {
							Utils.showToast("EFS but already sponsored ", Toast.LENGTH_LONG, true);
						}
						break;
				}

			/* Notify all the Observers about EligibilityStatus changes */
				statusObservers.notifyObservers(status);

				// Example: INELIGIBLE_WWAN while mobile data is connected stores -2 as
				// OPERATOR_ID_TO_CONTROL_CATALOG; if RECENT_OPERATOR_ID is 5, the next
				// callMetaDataApi sees 5 != -2 and uploads metadata again.
				if (sponsorship == SponsorshipState.NON_SPONSORED
						&& Utils.isMobileConnected())
				{
					saveOperatorId(-2);
				}

				// ELIGIBLE is not reported; SPONSORED reports "1", and NON_SPONSORED and
				// NO_NETWORK report "0".
				if (sponsorship != SponsorshipState.ELIGIBLE) {
					reportOperatorDetection(sponsorship == SponsorshipState.SPONSORED ? "1":"0");
				}

				// Runs after every status handled while initialized.
				offerManager.notifyIfAvailable();
			}

	}

	/**
	 * Tracks a SUPPORTED_OPERATOR_DETECTION event with mcc, mnc and the supported flag, only when
	 * IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE is set. Both codes stay -1, sent as "-1", when
	 * FontProvider returns null or an empty array.
	 */
	private void reportOperatorDetection(String supported) {
		if (config.getBoolean(AppSettings.ConfigKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {

				int mcc = -1;
				int mnc = -1;
				// With SIMULATE_NETWORK on, the codes come from CarrierInfo instead of
				// FontProvider.
				if (config.getBoolean(AppSettings.ConfigKey.SIMULATE_NETWORK, true)) {
					mcc = CarrierInfo.getMccMnc(context)[0];
					mnc = CarrierInfo.getMccMnc(context)[1];
				} else {
					int[] mcc_mnc = FontProvider.getMccMnc(context);
					if (mcc_mnc != null && mcc_mnc.length > 0) {
						mcc = mcc_mnc[0];
						mnc = mcc_mnc[1];
					}
				}
				Map<String, Object> objectMap = new HashMap<>();
				objectMap.put(EventTracker.EventKey.mcc.toString(), String.valueOf(mcc));
				objectMap.put(EventTracker.EventKey.mnc.toString(), String.valueOf(mnc));
				objectMap.put(EventTracker.EventKey.supported.toString(), supported);

				ServiceLocator.get(EventTracker.class).track(EventTracker.EventType.SUPPORTED_OPERATOR_DETECTION, objectMap);
		}

	}

	/**
	 * Only when NOTIFY_ON_WIFI is set: shows a centered long toast for each campaign whose content
	 * package is in the foreground, so several matching campaigns give several toasts.
	 */
	private void showWifiDetectionToast() {

		if (config.getBoolean(AppSettings.ConfigKey.NOTIFY_ON_WIFI, true)) {

			Map<Integer, CatalogWebDataModel.Campaign> campaignMap = offerManager.getCampaignsById();
			for (Integer id : campaignMap.keySet()) {

				CatalogWebDataModel.Content content = campaignMap.get(id).getContent();
				if (content != null) {
					String packageName = content.getPackageName();
					content.getName();
					final String wifiDetectionMessage = context.getString(R.string.wifi_detection_msg);

					Logger.info("FreewaySDKManager","package name"+packageName);
					boolean isTopApp = Utils.isPackageInForeground(context, packageName);
					Logger.debug("FreewaySDKManager","**********isTopApp********** "+isTopApp);
					if (isTopApp) {
						Toast toast = Toast.makeText(context, wifiDetectionMessage, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}

			}
		}


	}

	/**
	 * If the SDK is successfully initialized
	 */
	public boolean isSdkInitialized() {
		return sdkInitialized;
	}

	/**
	 * False while only ELIGIBLE; true just for SPONSORED.
	 */
	public boolean isSponsored() {
		return sponsorship == SponsorshipState.SPONSORED;
	}

	/**
	 * Call to retry refreshing the access token.
	 * Has no effect if this is not needed
	 */
	public void retryAccessToken() {
		if (pendingTokenRefresh) {
			pendingTokenRefresh = false;
			resetEligibility();
		}
	}

	/**
	 * Uploads the metadata again when the app version, the device version or the
	 * operator has changed; otherwise refreshes the catalog.
	 */
	public void callMetaDataApi(int operatorId) {
		// reset is true when the stored app version or device version differs ignoring case (each
		// check is skipped when the current value is empty), or when RECENT_OPERATOR_ID differs
		// from OPERATOR_ID_TO_CONTROL_CATALOG.
		Logger.debug("FreewaySDKManager", "callMetaDataApi");
		boolean reset = false;
		String currentAppVersion = Utils.getAppVersionName(SponsoredDataApplication.getAppContext());
		String currentDeviceVersion = FontProvider.getDeviceVersion();
		if (!TextUtils.isEmpty(currentAppVersion)
				&& !currentAppVersion.equalsIgnoreCase(config.getString(AppSettings.ConfigKey.APP_VERSION, true))) {
			reset = true;
		} else if (!TextUtils.isEmpty(currentDeviceVersion) && !currentDeviceVersion.equalsIgnoreCase(config.getString(AppSettings.ConfigKey.DEVICE_VERSION, true))) {
			reset = true;
		} else if (config.getInt(AppSettings.ConfigKey.RECENT_OPERATOR_ID, true) != config.getInt(AppSettings.ConfigKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)) {
			reset = true;
		}

		config.put(AppSettings.ConfigKey.RECENT_OPERATOR_ID, operatorId, true);

		// A reset uploads metadata with offer refresh turned on; otherwise only the catalog is
		// refreshed.
		if (reset) {
			if (statusListener != null)
				statusListener.onSetupStep(SetupProgressListener.SetupStep.FINALIZING_CONFIGURATION);

			MetaDataManager meta = ServiceLocator.get(MetaDataManager.class);
			meta.setRefreshOffers(true);
			meta.uploadMetaData(statusListener);
		} else {
			if (statusListener != null)
				statusListener.onSetupStep(SetupProgressListener.SetupStep.CHECKING_FOR_OFFERS);

			// This local shadows the offerManager field and fetches the service from
			// ServiceLocator again.
			CatalogManager offerManager = (CatalogManager) ServiceLocator
					.get(CatalogManager.class);
			offerManager.refreshImmediately();
		}
	}

	/**
	 * Sends CurrentSimulation set to the index as a decimal string, e.g. 2 becomes "2", and
	 * returns the code from applySettings.
	 */
	public ErrorCode startSimulation(int networkTypeIndex){
		ArrayList<BasicNameValuePair> additionalSettings = new ArrayList<BasicNameValuePair>();
		additionalSettings.add(new BasicNameValuePair(
				"CurrentSimulation", String.valueOf(networkTypeIndex)));
		return Session.applySettings(additionalSettings);
	}

	/**
	 * Hands session recovery to the application through handleSessionError(false); used for token
	 * errors.
	 */
	public void resetEligibility(){
		SponsoredDataApplication.getInstance().handleSessionError(false);
	}

	/**
	 * Sends ForceEligible as "true" or "false".
	 */
	public ErrorCode forceEligible(boolean forceEligible){
		ArrayList<BasicNameValuePair> additionalSettings = new ArrayList<BasicNameValuePair>();
		additionalSettings.add(new BasicNameValuePair(
				"ForceEligible", String.valueOf(forceEligible)));
		return Session.applySettings(additionalSettings);
	}

	@Override
	public void initialize() {
		offerManager = ServiceLocator.get(CatalogManager.class);
		config = ServiceLocator.get(AppSettings.class);
		appUserId = config.getString(
				AppSettings.ConfigKey.APP_USER_ID, true);
		campaignConfig = ServiceLocator.get(ClientConfig.class);
	}

	/**
	 * Re-sends only the ELIGIBILITY_LOGIC_TYPE_ARRAY string, the same value
	 * initializeSessionParams includes.
	 */
	public ErrorCode getEligibilityLogicTypes(){
		String eligibiltyLogicString = config.getString(
				AppSettings.ConfigKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, true);
		BasicNameValuePair elType = new BasicNameValuePair(
				"EligibilityLogicTypes", eligibiltyLogicString);
		ArrayList<BasicNameValuePair> elLogicParam = new ArrayList<BasicNameValuePair>();
		elLogicParam.add(elType);

		return Session.applySettings(elLogicParam);
	}


	/**
	 * Session parameters live in static fields, shared by every instance of this class;
	 * initializeSessionParams fills them before building its settings.
	 */
	private static boolean forceAtt;
	private static boolean forceVerizon;
	private static String cspProxyEndPoint;
	private static int cspProxyPort;
	private static String verizonCspProxyEndPoint;
	private static int verizonCspProxyPort;
	private static String deviceId = null;
	private static String accessToken = null;
	private static String serverEndpoint = null;

	private static String appUserId = null;
	private static String attEligibilityEndPoint;

	private static final String[] noArgs = new String[] {};
	/**
	 * Copies settings into the static fields, builds fifteen name/value settings, also pushes
	 * values to the SDK's static setters, and returns the code from Session.applySettings.
	 */
	public ErrorCode initializeSessionParams(){

		deviceId = SdkConfig.getDevKey();
		serverEndpoint = SdkConfig.getSdkEndpoint();
		accessToken = config.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true) ;
		attEligibilityEndPoint = ApiEndpoints.buildUrl(config);
		forceAtt = config.getBoolean(AppSettings.ConfigKey.USE_ATT, true);
		forceVerizon = config.getBoolean(AppSettings.ConfigKey.USE_VERIZON, true);
		cspProxyEndPoint = config.getString(AppSettings.ConfigKey.CSP_PROXY_END_POINT, true);
		cspProxyPort = config.getInt(AppSettings.ConfigKey.CSP_PROXY_PORT, true);
		verizonCspProxyEndPoint = config.getString(AppSettings.ConfigKey.VERIZON_CSP_PROXY_END_POINT, true);
		verizonCspProxyPort = config.getInt(AppSettings.ConfigKey.VERIZON_CSP_PROXY_PORT, true);
		String eligibiltyLogicString = config.getString(
				AppSettings.ConfigKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, true);

		ArrayList<BasicNameValuePair> additionalArguments = new ArrayList<BasicNameValuePair>();
		BasicNameValuePair forceAttParam = new BasicNameValuePair("ForceAtt", String.valueOf(forceAtt));
		BasicNameValuePair forceVerizonParam = new BasicNameValuePair("ForceVerizon", String.valueOf(forceVerizon));
		// String.valueOf turns a null String into the text "null", so missing config strings are
		// sent that way; ServerEndpoint, VerizonCampaignId and EligibilityLogicTypes pass the raw
		// value instead.
		BasicNameValuePair attEligibilityEndPointParam = new BasicNameValuePair("AttEligibilityEndPoint", String.valueOf(attEligibilityEndPoint));
		BasicNameValuePair accessTokenParam = new BasicNameValuePair("AccessToken", String.valueOf(accessToken));
		BasicNameValuePair cspProxyEndPointParam = new BasicNameValuePair("CspProxyEndPoint", String.valueOf(cspProxyEndPoint));
		BasicNameValuePair cspProxyPortParam = new BasicNameValuePair("CspProxyPort", String.valueOf(cspProxyPort));
		BasicNameValuePair attOperatorCodeParam = new BasicNameValuePair("AttOperatorCode", String.valueOf(config.getInt(AppSettings.ConfigKey.ATT_OPERATOR_CODE, true)));
		BasicNameValuePair verizonCspProxyEndPointParam = new BasicNameValuePair("VerizonCspProxyEndPoint", String.valueOf(verizonCspProxyEndPoint));
		BasicNameValuePair verizonCspProxyPortParam = new BasicNameValuePair("VerizonCspProxyPort", String.valueOf(verizonCspProxyPort));
		BasicNameValuePair verizonCampaignIdParam = new BasicNameValuePair("VerizonCampaignId", campaignConfig.getValue(ClientConfig.ConfigKey.vzCampaignId));
		BasicNameValuePair verizonOperatorCodeParam = new BasicNameValuePair("VerizonOperatorCode", String.valueOf(config.getInt(AppSettings.ConfigKey.VERIZON_OPERATOR_CODE, true)));

		BasicNameValuePair serverEndpointParam = new BasicNameValuePair("ServerEndpoint", serverEndpoint);
		BasicNameValuePair useProductionsParam = new BasicNameValuePair("UseProductions", String.valueOf(config.getBoolean(AppSettings.ConfigKey.IS_PRODUCTION, true)));
		BasicNameValuePair eligibiltyLogicParam = new BasicNameValuePair("EligibilityLogicTypes", eligibiltyLogicString);
		BasicNameValuePair initializeWebviewParam = new BasicNameValuePair("InitializeWebview", String.valueOf(false));

		additionalArguments.add(forceAttParam);
		additionalArguments.add(forceVerizonParam);
		additionalArguments.add(attEligibilityEndPointParam);
		additionalArguments.add(accessTokenParam);
		additionalArguments.add(cspProxyEndPointParam);
		additionalArguments.add(cspProxyPortParam);
		additionalArguments.add(serverEndpointParam);
		additionalArguments.add(useProductionsParam);
		additionalArguments.add(eligibiltyLogicParam);
		additionalArguments.add(verizonCspProxyEndPointParam);
		additionalArguments.add(verizonCspProxyPortParam);
		additionalArguments.add(attOperatorCodeParam);
		additionalArguments.add(verizonOperatorCodeParam);
		additionalArguments.add(verizonCampaignIdParam);
		additionalArguments.add(initializeWebviewParam);

		// applySettings matches these names against strings that stay hidden, so none matches
		// there; the SDK's public setters carry the values it would have set.
		com.meltario.freewaysdk.android.api.ApiEndpoints.setOverrideHost(serverEndpoint);
		com.meltario.freewaysdk.android.api.ApiEndpoints.setOverridePath(attEligibilityEndPoint);
		FreewayConfig.setApiHost(accessToken);
		FreewayConfig.setAttHost(cspProxyEndPoint);
		FreewayConfig.setCspPort(cspProxyPort);
		FreewayConfig.setCspHost(verizonCspProxyEndPoint);
		FreewayConfig.setAttPort(verizonCspProxyPort);
		FreewayConfig.setProduction(config.getBoolean(AppSettings.ConfigKey.IS_PRODUCTION, true));
		CarrierManager.setCarrierConfig(eligibiltyLogicString);
		FreewayConfig.setPrimaryPort(config.getInt(AppSettings.ConfigKey.ATT_OPERATOR_CODE, true));
		FreewayConfig.setSecondaryPort(config.getInt(AppSettings.ConfigKey.VERIZON_OPERATOR_CODE, true));
		FreewayConfig.setVerizonHost(campaignConfig.getValue(ClientConfig.ConfigKey.vzCampaignId));

		return Session.applySettings(additionalArguments);
	}

	/**
	 * Each setter only changes the shared static field, and initializeSessionParams reassigns
	 * every one of them from config or SdkConfig before sending anything.
	 */
	public void setForceAtt(boolean forceAtt) {
		FreewaySDKManager.forceAtt = forceAtt;
	}

	public void setForceVerizon(boolean forceVerizon) {
		FreewaySDKManager.forceVerizon = forceVerizon;
	}

	public void setCspProxyEndPoint(String cspProxyEndPoint) {
		FreewaySDKManager.cspProxyEndPoint = cspProxyEndPoint;
	}

	public void setCspProxyPort(int cspProxyPort) {
		FreewaySDKManager.cspProxyPort = cspProxyPort;
	}

	public void setVerizonCspProxyEndPoint(String verizonCspProxyEndPoint) {
		FreewaySDKManager.verizonCspProxyEndPoint = verizonCspProxyEndPoint;
	}

	public void setVerizonCspProxyPort(int verizonCspProxyPort) {
		FreewaySDKManager.verizonCspProxyPort = verizonCspProxyPort;
	}

	public void setDeviceId(String deviceId) {
		FreewaySDKManager.deviceId = deviceId;
	}

	public void setServerEndpoint(String serverEndpoint) {
		FreewaySDKManager.serverEndpoint = serverEndpoint;
	}

	public void setAttEligibilityEndPoint(String attEligibilityEndPoint) {
		FreewaySDKManager.attEligibilityEndPoint = attEligibilityEndPoint;
	}

	/**
	 * Wraps the caller's callback so the manager records the result before passing it on; delegate
	 * may be null.
	 */
	private class InitCallback implements EligibilityCallback {

		private EligibilityCallback delegate;

		public InitCallback(EligibilityCallback delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onTaskSubmitted(Future<?> future) {
			if (delegate != null)
				delegate.onTaskSubmitted(future);
		}

		/**
		 * ErrorCode.NONE here means success; any other code leaves the SDK marked uninitialized.
		 */
		@Override
		public void onEligibilityError(ErrorCode code) {
			if (initStartTime != 0) {
				Utils.logApiDuration(System.currentTimeMillis(), initStartTime, "initializeSDK");
				initStartTime = 0;
			}
				Utils.showToast("afterInitialization ErrorCode : " + code.toString(), Toast.LENGTH_LONG, true);
				// ACCESSTOKEN_INVALID sets the flag and retries at once, which clears it and calls
				// resetEligibility; the early return leaves sdkInitialized unchanged and never
				// tells delegate.
				boolean isTokenError = code == ErrorCode.ACCESSTOKEN_INVALID;
				if (isTokenError) {
					pendingTokenRefresh = true;
					retryAccessToken();
					return;
				}

				boolean sdkInit = code == ErrorCode.NONE;

				// Any code but NONE clears this, even after an earlier success.
				FreewaySDKManager.this.sdkInitialized = sdkInit;
				Logger.debug("FreewaySDKManager", "Is SDK Initialized: " + FreewaySDKManager.this.sdkInitialized);
				if (FreewaySDKManager.this.sdkInitialized) {

					// Simulate network from our settings
					if (config.getInt(AppSettings.ConfigKey.SIMULATE_NETWORK_NAME, true) == 1) {
						CarrierInfo.setCarrier(CarrierInfo.Carrier.ATT);
					} else if (config.getInt(AppSettings.ConfigKey.SIMULATE_NETWORK_NAME, true) == 2) {
						CarrierInfo.setCarrier(CarrierInfo.Carrier.ORANGE);
					} else if (config.getInt(AppSettings.ConfigKey.SIMULATE_NETWORK_NAME, true) == 3) {
						CarrierInfo.setCarrier(CarrierInfo.Carrier.TMOBILE);
					} else { //If none selected
						CarrierInfo.setCarrier(CarrierInfo.Carrier.NONE);
					}
					// SIMULATE_NETWORK_NAME maps 1 to ATT, 2 to ORANGE, 3 to TMOBILE and anything
					// else to NONE above; the same raw number, e.g. 2, is sent as
					// CurrentSimulation "2".
					startSimulation(config.getInt(AppSettings.ConfigKey.SIMULATE_NETWORK_NAME, true));

					//Initialisation success, register to listen to the eligibilty events
					Session.registerListener(FreewaySDKManager.this);

					boolean isForceEligible = config.getBoolean(AppSettings.ConfigKey.IS_APP_FORCE_ELIGIBLE, true);

					if (sdkInitialized && isForceEligible) {
						FreewaySDKManager.this.forceEligible(true); //Force eligible
					}
					// Covers a session that already reports ELIGIBLE_FOR_SPONSORSHIP here, like
					// the matching branch of onEligibilityChanged but without its SPONSORED check.
					boolean alreadyEligible = Session.getEligibility() == EligibilityStatus.ELIGIBLE_FOR_SPONSORSHIP;
					if (alreadyEligible) {
						FreewaySDKManager.this.sponsorship = SponsorshipState.ELIGIBLE;
						Logger.debug("TAG", "error code from startSponsoredSession inside after initialization " + Session.startSponsorship().toString());
					}
				}

				// Reached for NONE and every failure except ACCESSTOKEN_INVALID.
				if (delegate != null)
					delegate.onEligibilityError(code);

		}
	}

	/**
	 * Writes three settings; the operator id becomes OPERATOR_ID_TO_CONTROL_CATALOG, which
	 * callMetaDataApi compares with RECENT_OPERATOR_ID.
	 */
	private  void saveOperatorId(int operatorId) {
		Utils.showToast("saving operator id: " + operatorId, Toast.LENGTH_SHORT, true);
		config.put(AppSettings.ConfigKey.WAS_REWARD_ONLY_ENABLED, false, true);
		config.put(AppSettings.ConfigKey.ATLEAST_ONCE_DETECTED_WWAN, true, true);
		config.put(AppSettings.ConfigKey.OPERATOR_ID_TO_CONTROL_CATALOG, operatorId, true);
	}

	/**
	 * callMetaDataApi runs before saveOperatorId, and the id is saved only on mobile data.
	 * Example: RECENT 5, control 5, id 8 refreshes the catalog and stores RECENT 8; off mobile,
	 * control stays 5, so the next id 8 sees 8 != 5 and uploads metadata.
	 */
	@Override
	public void onResponseCode(int operatorId) {

		if (initStartTime != 0) {
			Utils.logApiDuration(System.currentTimeMillis(), initStartTime, "onOperatorIdReceived");
			initStartTime = 0;
		}

		Utils.showToast("operatorId from networkinfo api: " + operatorId, Toast.LENGTH_LONG, true);

			callMetaDataApi(operatorId);

		if (Utils.isMobileConnected()) {
			saveOperatorId(operatorId);

		}
		Logger.debug("FreewaySDKManager","operatorId: "+operatorId);
	}

}
