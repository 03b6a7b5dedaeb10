/*
 * Runs as a sticky foreground service that connects catalog updates, VPN state changes and network
 * changes to the tunnel layer behind RequestCallback. onCreate registers the service as a listener
 * and observer and looks up its collaborators through ServiceLocator. onStartCommand then starts
 * the SDK, the tunnel timer, eligibility checks and reward tracking, but only when an auth token
 * is stored. Catalog events pass through TunnelStateListener into updateAllowedUids, which matches
 * catalog packages to installed apps and pushes uid maps and routes. VPN states are broadcast
 * locally and tracked as tunnel on/off events, using the public static campaign fields.
 */
package com.meltario.smb.backgroundtask;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.core.lib.service.ServiceLocator;
import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;
import com.core.lib.util.NetworkStateChecker.NetworkType;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.CatalogManager.CatalogSnapshot;
import com.meltario.freeway.android.CatalogManager.UpdateType;
import com.meltario.freeway.android.CountryEligibilityManager;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.NetworkStateListener.ConnectionState;
import com.meltario.freeway.android.NetworkStateListener.NetworkStatus;
import com.meltario.freeway.android.NetworkStateListener.NetworkStateObserver;
import com.meltario.freeway.android.RewardTracker;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Content;
import com.meltario.freeway.android.events.EventEnums.DispatchMode;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.events.EventTracker.EventKey;
import com.meltario.freeway.android.events.EventTracker.EventType;
import com.meltario.freeway.android.ui.FreewayLauncherActivity;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.EligibilityCallback;
import com.meltario.smb.apps.AppUtils;
import com.meltario.vpn.VpnSettings;
import com.meltario.vpn.state.Task;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.state.VpnState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("NewApi")
public class FreewayManageTimerService extends Service implements
		NetworkStateObserver, Task, Observer {

	private final String logTag = "ManageTimerService";

	/**
	 * Set by the constructor and cleared to null in onDestroy.
	 */
	private static FreewayManageTimerService instance;

	/**
	 * When true, the next updateAllowedUids call rebuilds the uid maps even if the catalog is
	 * unchanged; that call sets it back to false.
	 */
	public static boolean uidsResetPending = false; // FLAG TO RESET

	/**
	 * Lets execute call handleSessionError only once; onStartCommand resets it to false, so each
	 * start command allows one more call.
	 */
	public static boolean vpnStartRequested = false;

	private EventCallback<UpdateType> stateListener;

	private CheckRunningProcessTimer tunnelController;

	private AppSettings preferences;

	protected CatalogManager freewayCore;

	private EventTracker eventManager;

	private FreewaySDKManager sdkManager;

	private OfferNotificationManager catalogSyncManager;

	/**
	 * These three fields are sent with a tunnel-on event only when all of them are set; every
	 * tunnel-off event resets them to 0 and null.
	 */
	public static int appId = 0, campaignId = 0;
	public static String packageName = null;

	/**
	 * Last network status seen; it is seeded in onCreate and compared with each new status so that
	 * only transitions trigger work.
	 */
	private NetworkStatus networkStatus;

	/**
	 * Assigned only inside the rebuild branch of updateAllowedUids; isSignedByAndroid and
	 * hasInstaller read it, so they depend on that assignment happening first.
	 */
	private PackageManager packageManager;

	public FreewayManageTimerService() {
		instance = this;
	}

	@Override
	public void onCreate() {
		Logger.debug(logTag, logTag + " oncreate is called");
		super.onCreate();
		// Makes this service RequestCallback's auth token handler, whose execute method triggers
		// handleSessionError; onDestroy removes it again.
		RequestCallback.setAuthTokenHandler((Task) this);
		StatusNotifyManager.getInstance().addObserver(this);
		NetworkStateListener.addObserver((NetworkStateObserver) this);
		sdkManager = (FreewaySDKManager) ServiceLocator
				.get(FreewaySDKManager.class);
		eventManager = (EventTracker) ServiceLocator
				.get(EventTracker.class);
		freewayCore = (CatalogManager) ServiceLocator
				.get(CatalogManager.class);
		preferences = (AppSettings) ServiceLocator
				.get(AppSettings.class);
		tunnelController = (CheckRunningProcessTimer) ServiceLocator
				.get(CheckRunningProcessTimer.class);
		catalogSyncManager = (OfferNotificationManager) ServiceLocator
				.get(OfferNotificationManager.class);
		stateListener = new TunnelStateListener();
		// The listener can only be added after freewayCore has been looked up above; onDestroy
		// removes the same instance.
		freewayCore.stateHolder.addListener(stateListener);
		// networkStatus must be seeded before any network callback arrives, because
		// handleNetworkChange reads it without a null check.
		networkStatus = NetworkStateListener
				.getNetworkState(getApplicationContext());
		eventManager.scheduleUpload(DispatchMode.ImmediateEvents);
		configureVpn();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Starts from the network type's primary and secondary DNS and then overrides them with the
	 * first one or two entries of getDnsServers. For example, ["a","b","c"] gives primary a and
	 * secondary b, and c is ignored. ["a"] gives primary a and keeps the type's secondary. The
	 * result goes to RequestCallback, and onNetworkConnected repeats this step on reconnect.
	 */
	private void configureVpn() {
		NetworkType networkType = NetworkStateChecker.getNetworkType(getApplicationContext());
		String[] dnsEntries = networkType.getDnsServers();
		VpnSettings vpnSettings = new VpnSettings();
		vpnSettings.setPrimaryDns(networkType.getPrimaryDns());
		vpnSettings.setSecondaryDns(networkType.getSecondaryDns());
		if (dnsEntries != null && dnsEntries.length > 0) {
			vpnSettings.setPrimaryDns(dnsEntries[0]);
			if (dnsEntries.length > 1) {
				vpnSettings.setSecondaryDns(dnsEntries[1]);
			}
		}
		RequestCallback.setSettings(vpnSettings);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		vpnStartRequested = false;
		Logger.info(logTag, "service onstart command is called");
		// The service goes to the foreground before the token check, so it does so even when no
		// token is stored.
		startForegroundNotification();
		// The startup steps below run only when a non-empty auth token is stored; otherwise the
		// service stays in the foreground and does nothing else.
		if (!TextUtils.isEmpty(preferences.getString(
				AppSettings.ConfigKey.APP_AUTH_TOKEN, true))) {
			// Starts Freeway SDK Core.
			if (!sdkManager.isSdkInitialized())
				sdkManager.initializeSDK((EligibilityCallback) null);

			// START TUNNEL CONTROLLER
			tunnelController.startTimer();

			CountryEligibilityManager eligibilityManager2 = (CountryEligibilityManager) ServiceLocator
					.get(CountryEligibilityManager.class);
			eligibilityManager2.startIfNeeded();

			RewardTracker offerEventUsage = (RewardTracker) ServiceLocator
					.get(RewardTracker.class);
			offerEventUsage.startTracking();

			updateAppUid();
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	/**
	 * Method to update uid of the application.
	 */
	private void updateAppUid() {
		// Passes this app's own uid to RequestCallback.setStateCode; if the package lookup fails,
		// it only logs and sets nothing.
		try {
			RequestCallback
					.setStateCode(getPackageManager().getApplicationInfo(getPackageName(),
							0).uid);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.info(logTag, "Package Name Not Found.");
		}
	}

	/**
	 * Method to reset the list for allowed application.
	 */
	protected void updateAllowedUids(Map<Integer, Content> viewInfos) {
		// filterdPackageList collects the catalog packages admitted to the tunnel, in the order in
		// which installed apps are scanned.
		List<String> filterdPackageList = new ArrayList<String>();
		List<String> installedPackages = new ArrayList<String>();
		for (int key : viewInfos.keySet()) {
			installedPackages.add(viewInfos.get(key).getPackageName());
			Logger.debug(logTag, "isSignedAppAllowed "
					+ viewInfos.get(key).isAllowStoreSignedOnly());
		}
		// A rebuild runs if the pending flag is set, the stored IS_RESET_DONE flag reads true, or
		// the catalog differs; isCatalogChanged is evaluated only when the first two checks are
		// false.
		if (uidsResetPending
				|| preferences.getBoolean(AppSettings.ConfigKey.IS_RESET_DONE, true)
				|| isCatalogChanged(viewInfos)) {
			Logger.debug(logTag, "************entered to set uids***********");
			// Both triggers are cleared before the rebuild, so a later call with an identical
			// catalog skips straight past.
			preferences.putBoolean(AppSettings.ConfigKey.IS_RESET_DONE, false, true);
			uidsResetPending = false;
			Map<Integer, Integer> map = new HashMap<Integer, Integer>();
			Map<Integer, String> packageMap = new HashMap<Integer, String>();

			// GET ALL INSTALLED PACKAGES AND MAP CONTENT ID WITH UID
			packageManager = SponsoredDataApplication.getAppContext().getPackageManager();

			boolean hassignedapp, hasinstaller;
			List<ApplicationInfo> packages = packageManager
					.getInstalledApplications(PackageManager.GET_META_DATA);
			// Every installed app is compared with every catalog entry by case-insensitive package
			// name. Featured records whether an installer is known and Pinned records whether the
			// app has the platform signature. Store-signed-only entries are admitted only if one
			// of these holds; other entries are admitted on any match. For example, a sideloaded
			// app without the platform signature is skipped when isAllowStoreSignedOnly is true.
			for (ApplicationInfo appinfo : packages) {
				for (Integer Id : viewInfos.keySet()) {
					CatalogWebDataModel.Content content = viewInfos.get(Id);
					if (!TextUtils.isEmpty(content.getPackageName())) {

						if (content.getPackageName().equalsIgnoreCase(
								appinfo.packageName)) {
							hasinstaller = hasInstaller(appinfo.packageName);
							hassignedapp = isSignedByAndroid(appinfo.packageName);
							content.setFeatured(hasinstaller);
							content.setPinned(hassignedapp);
							if (content.isAllowStoreSignedOnly()) {
								if (hasinstaller
										|| hassignedapp) {
									Logger.debug(logTag, "App Name Installed "
											+ appinfo.packageName + "UID "
											+ appinfo.uid);
									int uid = appinfo.uid;
									filterdPackageList.add(content
											.getPackageName());
									// Both maps are keyed by uid, so when two catalog entries name
									// the same package, the later one overwrites the content id
									// while the list gets the package twice.
									map.put(uid, content.getContentId());
									packageMap.put(uid,
											content.getPackageName());

								}
							} else {
								filterdPackageList.add(content.getPackageName());
								int uid = appinfo.uid;
								map.put(uid, content.getContentId());
								packageMap.put(uid, content.getPackageName());

							}
						}
					}
				}
			}

			Logger.debug(logTag, filterdPackageList.size() == 0 ? "filterdPackageList blank"
					: "filterdPackageList set"
							+ filterdPackageList.toString());
			// Routes are pushed before the comparison with the old list, so they are updated even
			// when no tunnel update follows.
			RequestCallback.setRoutes(filterdPackageList);

			List<String> oldPackages = AppUtils.getPackageNames();

			// An update is needed only if both the old and the new list are non-empty and differ
			// as sets. containsAll ignores order and duplicates, so old [a,b] and new [b,a] need
			// no update, while new [a] does. An empty new list never triggers one.
			boolean isTunnelUpdateNeeded = false;
			if (oldPackages != null && oldPackages.size() > 0
					&& filterdPackageList.size() > 0) {
				if (!oldPackages.containsAll(filterdPackageList)
						|| !filterdPackageList.containsAll(oldPackages)) {
					isTunnelUpdateNeeded = true;
				}
			}
			// Stores the new state in AppUtils; the next call compares its list against this one,
			// and isCatalogChanged compares against these viewInfos.
			AppUtils.setPackageNames(filterdPackageList);
			AppUtils.setStateCodes(map);
			AppUtils.setViewInfos(viewInfos);
			RequestCallback.setContentIdByUid(map);
			RequestCallback.setPackageByUid(packageMap);

			// The tunnel is updated only when AppUtils reports the apps as loaded and the package
			// set changed.
			if (AppUtils.getAppsLoaded() && isTunnelUpdateNeeded) {
				RequestCallback.updateTunnel();
			}
		}
	}

	/**
	 * check if catalog changed
	 * 
	 * @param viewInfos
	 * @return true if catalog changed else false
	 */
	private boolean isCatalogChanged(Map<Integer, Content> viewInfos) {
		// Reports a change when there is no previous catalog or the sizes differ. Otherwise it
		// reports a change when some new entry matches no previous entry on both content id and
		// store-signed rule. For example, previous {id 7, signed-only} and new {id 7, not
		// signed-only} is a change. Two empty maps count as unchanged, because the loop never
		// runs.
		boolean isChanged;
		if (AppUtils.getViewInfos() != null
				&& viewInfos.size() == AppUtils.getViewInfos().size()) {
			isChanged = false;
			for (Integer key : viewInfos.keySet()) {
				Content content = viewInfos.get(key);
				// changed when no previous entry has the same id and signing rule
				for (int prevKey : AppUtils.getViewInfos().keySet()) {
					Content olderContent = (Content) AppUtils.getViewInfos().get(prevKey);
					if (content.getContentId() == olderContent.getContentId()
							&& content.isAllowStoreSignedOnly() == olderContent
									.isAllowStoreSignedOnly()) {
						isChanged = false;
						break;
					}
					isChanged = true;
				}
				if (isChanged) {
					break;
				}
			}
		} else {
			isChanged = true;
		}
		Logger.debug(logTag, "catalog is not changed");
		return isChanged;
	}

	@Override
	public void onDestroy() {
		// Unregisters from every source the service joined in onCreate, then restarts itself if
		// the stored token is not null. An empty token also restarts the service, although
		// onStartCommand then does only the foreground step.
		StatusNotifyManager.getInstance().deleteObserver(this);
		Logger.info(logTag, "onDestroy");
		tunnelController.stopTimer();
		stopForegroundNotification();
		instance = null;
		freewayCore.stateHolder
				.removeListener(stateListener);
		NetworkStateListener.removeObserver(this);
		RequestCallback.removeAuthTokenHandler(this);
		if (preferences.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN,
				true) != null) {
			Intent intent = new Intent(getApplicationContext(),
					FreewayManageTimerService.class);
			getApplicationContext().startService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers must start the service instead.
		return null;
	}

	/**
	 * foregroundActive makes repeated start commands call startForeground only once, under the
	 * fixed notification id 11.
	 */
	private boolean foregroundActive = false;
	private final int foregroundId = 11;

	private void startForegroundNotification() {
		if (!foregroundActive) {
			foregroundActive = true;
			// Tapping the notification opens FreewayLauncherActivity; FLAG_CANCEL_CURRENT replaces
			// any earlier pending intent with the same request code.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, FreewayLauncherActivity.class),
					PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);
			builder.setContentTitle(
					getResources().getString(R.string.app_name))
					.setSmallIcon(R.drawable.app_icon)
					.setContentIntent(contentIntent);
			startForeground(foregroundId, builder.build());
		}
	}

	private void stopForegroundNotification() {
		if (foregroundActive) {
			foregroundActive = false;
			// Passing true also removes the notification.
			stopForeground(true);
		}
	}

	/**
	 * Method to track the tunnel on/off event and broadcast the vpn state
	 * when the vpn state changes.
	 * 
	 * @param state
	 */
	private void handleVpnState(VpnState state) {
		// The state read from RequestCallback is checked first, and the notified state is used
		// only when that state is not IDLE.
		VpnState currentState = RequestCallback.getConnectionState();

		Logger.debug(logTag, " current state: " + currentState.toString());

		// An IDLE state in RequestCallback takes precedence over the notified state. It is broadcast as
		// DELETED and logged as a tunnel-off event.
		if (currentState == VpnState.IDLE) {
			broadcastVpnState(VpnState.DELETED);
			// Restarts the tunnel timer whenever the tunnel is reported down, here and in the off
			// cases below.
			tunnelController.startTimer();
			Map<String, Object> params = buildTunnelParams(false);
			EventTracker eventManager = (EventTracker) ServiceLocator
					.get(EventTracker.class);
			eventManager.track(EventType.FREEWAY_TUNNEL, params);
		} else {

			if (state != null) {
				Map<String, Object> params;
				EventTracker eventManager;
				// CONNECTED tracks a tunnel-on event; IDLE, FAILED and DELETED restart the timer
				// and track a tunnel-off event; any other state is only broadcast.
				switch (state) {

				case CONNECTED:
					params = buildTunnelParams(true);
					eventManager = (EventTracker) ServiceLocator
							.get(EventTracker.class);
					eventManager.track(EventType.FREEWAY_TUNNEL, params);
					break;

				case IDLE:
				case FAILED:
				case DELETED:
					tunnelController.startTimer();
					params = buildTunnelParams(false);
					eventManager = (EventTracker) ServiceLocator
							.get(EventTracker.class);
					eventManager.track(EventType.FREEWAY_TUNNEL, params);
					break;

				}
			}
			Logger.debug(logTag, "state " + state);
			if (state != null) {
				broadcastVpnState(state);
			}
		}

	}

	/**
	 * Builds the parameters of the tunnel event.
	 * 
	 * @param isConnected
	 * @return the event parameters
	 */
	private Map<String, Object> buildTunnelParams(boolean isConnected) {
		// For an on event, the campaign fields are added only when packageName is set and both ids
		// are non-zero; on_or_off is "1" either way. An off event clears those statics, so a later
		// on event without new values sends only on_or_off "1".
		Map<String, Object> params = new HashMap<String, Object>();
		if (isConnected) {

			if (packageName != null && appId != 0 && campaignId != 0) {
				params.put(EventKey.campaignId.toString(),
						String.valueOf(campaignId));
				params.put(EventKey.appId.toString(), String.valueOf(appId));
				params.put(EventKey.packageName.toString(), packageName);
			}
			params.put(EventKey.on_or_off.toString(), "1");

		} else {
			appId = 0;
			campaignId = 0;
			packageName = null;
			params.put(EventKey.on_or_off.toString(), "0");
		}

		return params;
	}

	private void broadcastVpnState(VpnState state) {
		Logger.debug(logTag, state.name());
		Intent intent = new Intent();
		intent.setAction("com.meltario.smb.android.vpn_state");
		intent.putExtra("state", state.name());
		// sendBroadcastSync delivers to the local receivers on the calling thread before it
		// returns.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
	}

	@Override
	public void update(Observable observable, Object data) {
		// data is cast to VpnState; null notifications are ignored.
		if (data != null) {
			Logger.debug(logTag, logTag + " update is called."
					+ ((VpnState) data).toString());
			handleVpnState(((VpnState) data));
		}

	}

	@Override
	public void onNetworkStateChanged(Intent intent, NetworkStatus netInfo) {
		handleNetworkChange(netInfo);
	}

	/**
	 * Apart from logging, the only action is calling onNetworkConnected on a transition into
	 * CONNECTED from any other state. NOT_CONNECTED to CONNECTED triggers it, while a change of
	 * type between two CONNECTED statuses does not. The stored status is replaced at the end, so
	 * the next call compares against this one.
	 */
	private void handleNetworkChange(NetworkStatus netStatus) {
		Logger.debug(logTag, "***** STARTS *****");

		Logger.debug(logTag, "sNetworkStatus : " + networkStatus.getState()
				+ " Type: " + networkStatus.getType());
		Logger.debug(logTag, "New NetworkStatus : " + netStatus.getState()
				+ " Type: " + netStatus.getType());

		if ((networkStatus.getState() != netStatus.getState()
				|| networkStatus.getType() != netStatus
						.getType())) {
			Logger.debug(logTag,
					"Network change found. Eligibility = false");

		}

		switch (netStatus.getState()) {
		case CONNECTED:
			Logger.debug(logTag, "Case: Connected");
			if (netStatus.getState() == ConnectionState.CONNECTED
					&& networkStatus.getState() != netStatus.getState()) {
				// Connected from previously No Connection.
				onNetworkConnected();
			}
			break;

		case CONNECTING:
			Logger.debug(logTag, "Case : Connection");
			break;

		case NO_CONNECTION:
		case NOT_CONNECTED:
			Logger.debug(logTag,
					"Case : Not Connected || No Connection || Roaming.");
			if (networkStatus.getState() != ConnectionState.NOT_CONNECTED
					&& networkStatus.getState() != ConnectionState.NO_CONNECTION) {
				Logger.debug(logTag, "Total Connectivity Lost");
			}
			break;

		default:
			break;
		}

		networkStatus = netStatus;
		Logger.debug(logTag, "Updated sNetworkStatus : "
				+ networkStatus.getState());
		Logger.debug(logTag, "***** ENDS *****");
	}

	private void onNetworkConnected() {
		// Immediate events are always uploaded and Wi-Fi events only on Wi-Fi; then the SDK is
		// initialized if needed and the DNS settings are refreshed for the new network.
		boolean isWifiConnected = Utils.isWifiConnected();
		eventManager.scheduleUpload(DispatchMode.ImmediateEvents);
		// Dispatch Wi-Fi based events if connected to Wi-Fi.
		if (isWifiConnected) {
			eventManager
					.scheduleUpload(DispatchMode.WifiBasedEvents);
		}

		if (!sdkManager.isSdkInitialized())
			sdkManager.initializeSDK((EligibilityCallback) null);
		configureVpn();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Records in preferences that the task was removed, so that other code can read it.
		preferences.putBoolean(AppSettings.ConfigKey.IS_APP_IS_KILLED, true, true);
		Logger.debug(logTag, "onTaskRemoved "
				+ preferences.getBoolean(AppSettings.ConfigKey.IS_APP_IS_KILLED,
						true));
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void execute() {
		// Calls handleSessionError(false) at most once until the next onStartCommand resets the
		// flag.
		if (!vpnStartRequested) {
			SponsoredDataApplication.getInstance().handleSessionError(false);
			vpnStartRequested = true;
		}

	}

	/**
	 * 64 is PackageManager.GET_SIGNATURES; the method compares the app's first signature with that
	 * of the "android" platform package. If a package is missing it returns false, and it relies
	 * on packageManager having been set by updateAllowedUids.
	 */
	private boolean isSignedByAndroid(String packageName) {
		PackageInfo androidpkgInfo, pkgInfo;
		boolean signedApp = false;
		try {
			pkgInfo = packageManager.getPackageInfo(packageName, 64);
			androidpkgInfo = packageManager.getPackageInfo("android", 64);
			if (pkgInfo != null && pkgInfo.signatures != null) {
				signedApp = androidpkgInfo.signatures[0]
						.equals(pkgInfo.signatures[0]);
			}

		} catch (PackageManager.NameNotFoundException e) {
		}
		return signedApp;
	}

	private boolean hasInstaller(String packageName) {
		// An app counts as having an installer when the installer package name is non-empty.
		String pkgname = packageManager.getInstallerPackageName(packageName);
		return !TextUtils.isEmpty(pkgname);
	}

	/**
	 * Catalog state listener that pushes the catalog data to the vpn when the
	 * catalog state is received.
	 */
	private class TunnelStateListener extends
			EventCallback<UpdateType> {
		@Override
		public void onEvent(Event<UpdateType> event,
				Object... arguments) {

			// Only the AVAILABLE, NOT_AVAILABLE and NO_CHANGE updates push the catalog; all others
			// are ignored.
			UpdateType state = event.getValue();
			Logger.debug(logTag, "state: " + state.toString());
			switch (state) {
			case AVAILABLE:
			case NOT_AVAILABLE:
			case NO_CHANGE:

				CatalogSnapshot snapshot = freewayCore.buildSnapshot();
				if (com.meltario.freeway.android.AppUtils.isDebugEnabled()) {

					for (String key : snapshot.usageByPackage.keySet()) {
						Logger.info(logTag,
								"usages CampaignId to set: "
										+ snapshot.usageByPackage.get(key)
												.getContentId());
					}
				}

				// Profiles and campaign ids go to RequestCallback and labels to AppUtils before
				// the uid rebuild, so all of them come from the same snapshot.
				RequestCallback.mergeProfiles(snapshot.usageByPackage);
				RequestCallback.setCampaignIdByContentId(snapshot.campaignIdByAppId);

				AppUtils.setLabels(snapshot.packageByAppId);

				Map<Integer, Content> viewInfos = snapshot.appByAppId;
				if (viewInfos != null) {
					updateAllowedUids(viewInfos);
				}

				// The offer notification is scheduled only when the app is not in the foreground.
				if (!Utils.isPackageInForeground(FreewayManageTimerService.this
						.getApplicationContext(), FreewayManageTimerService.this
						.getPackageName())) {
					catalogSyncManager.scheduleNotification();
				}

				break;
			default:
				break;
			}
		}
	}

	public static void resetCatalog() {
		// Delegates to AppUtils.clearState, which holds the catalog state that isCatalogChanged
		// and updateAllowedUids compare against.
		AppUtils.clearState();
	}

}
