package com.meltario.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.core.lib.app.ContextProvider;
import com.core.lib.net.VpnServiceRegistry;
import com.core.lib.service.ServiceLocator;
import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;
import com.device.knox.vpn.KnoxVpnHelper;
import com.meltario.vpn.base.ToggleListener;
import com.meltario.vpn.base.VpnConfig;
import com.meltario.vpn.state.InitializationManager;
import com.meltario.vpn.state.VpnState;

public class VpnController {

	public enum ConnectionCommand {
		START_CONNECTION, STOP_CONNECTION, REMOVE_CONNECTION, CREATE_CONNECTION, NO_INFO
	}

	static VpnEvent[] commands = VpnEvent.values();
	// Connection
	ConnectionConfig connectionParams;
	VpnTunnel connector;
	final ConnectionAuthenticator authHelper;
	boolean authenticated;
	private final VpnBaseThread receiverThread;
	final VpnBaseThread senderThread;
	// Service
	final Handler connectionHandler;
	private final HandlerThread connectionThread;
	private VpnEvent lastCommand;
	private final Handler mainHandler;
	private ConnectionCommand connectionCommand = ConnectionCommand.NO_INFO;
	private String serverName;
	protected StatsUploadManager vpnService;
	private SmbStatsUploadManager sdkService;
	private StatsUploadService fallbackService;
	private SponsorshipType sponsorshipType;
	private static Context appContext;
	Event<VpnState> stateMachine;
	private static VpnSettings vpnStatusListener;
	private final Handler.Callback messageCallback = new VpnMessageHandler(this);
	static ToggleListener statsListener;
	static com.meltario.vpn.base.VpnController listener;

	/**
	 * Creates the connection thread plus the receiver and sender threads. The sender takes the
	 * receiver, so the order matters.
	 */
	public VpnController() {
		appContext = ContextProvider.getContext();
		connectionThread = new HandlerThread("Vpn Connection Thread");
		connectionThread.start();
		connectionHandler = new Handler(connectionThread.getLooper(),
				messageCallback);
		// Binds to the calling thread's Looper, so the constructor must run on a thread that has
		// one, such as the service's onCreate.
		mainHandler = new Handler();
		authHelper = new ConnectionAuthenticator();
		receiverThread = new ReceiverThread(authHelper);
		senderThread = new SenderThread(authHelper, receiverThread);
		stateMachine = Event.create(Event.NotifyMode.DEFAULT);
		stateMachine.setValue(VpnState.IDLE, VpnState.IDLE);
		if (VpnConfig.isUseSsl()) {
			vpnService = (StatsUploadManager) ServiceLocator
					.get(StatsUploadManager.class);
		} else if (VpnConfig.isRequireCertificate()) {
			sdkService = (SmbStatsUploadManager) ServiceLocator
					.get(SmbStatsUploadManager.class);
		} else {
			fallbackService = (StatsUploadService) ServiceLocator
					.get(StatsUploadService.class);
		}
	}

	public SponsorshipType getSponsorshipType() {
		return sponsorshipType;
	}

	public static VpnSettings getStatusListener() {
		return vpnStatusListener;
	}

	public void setCommand(ConnectionCommand command) {
		connectionCommand = command;
	}

	public boolean isConnected() {
		return (stateMachine.getValue() == VpnState.CONNECTED);
	}

	public VpnState getConnectionState() {
		return stateMachine.getValue();
	}

	public void addStateListener(EventCallback<VpnState> listener) {
		stateMachine.addListener(listener);
	}

	public void disconnect(boolean removeConnection) {
		if (connector != null)
			connector.close(removeConnection);

		// Queued on the sender and receiver threads, where RELEASE clears that thread's pending
		// messages.
		senderThread.sendDelayedMessage(VpnEvent.RELEASE, null, 0L);
		receiverThread.sendDelayedMessage(VpnEvent.RELEASE, null, 0L);
		VpnSessionState.setSessionState(false);

	}

	private void postToastOnMainThread() {
		mainHandler.post(new EligibilityToast(this));
	}

	/**
	 * Runs after authentication: shows the toast, registers the service, starts sending and stats,
	 * marks the session active and enables the listener.
	 */
	final void onTunnelEstablished() {
		postToastOnMainThread();
		VpnServiceRegistry
				.set(FreewayDataflexEnterpriseVpnService.getInstance());
		scheduleSendData();
		if (VpnConfig.isUseSsl()) {
			if (vpnService != null)
				vpnService.scheduleCollection();
		} else if (VpnConfig.isRequireCertificate()) {
			if (sdkService != null)
				sdkService.startStatsCollection();
		} else {
			if (fallbackService != null)
				fallbackService.startStatsCollection();
		}
		VpnSessionState.setSessionState(true);
		if (listener != null) {
			listener.setEnabled(true);
		}
	}

	final void scheduleTimeout() {
		Message msg = connectionHandler.obtainMessage(
				VpnEvent.TRIP_VPN_CONNECTION.ordinal(), Boolean.valueOf(false));
		// TRIP_VPN_CONNECTION fires after 10 seconds unless it is removed first.
		connectionHandler.sendMessageDelayed(msg, 10000L);
	}

	final void autoReconnect(boolean cancelled) {
		// Restarts only when not cancelled, the network is up and the last connection command was
		// START_CONNECTION.
		if (!cancelled && NetworkStateChecker.isConnected()
				&& connectionCommand == ConnectionCommand.START_CONNECTION) {
			Logger.debug("VpnController", "Auto reconnecting.");
			connectionHandler
					.removeMessages(VpnEvent.DISCONNECT_VPN.ordinal());
			Context context = appContext;
			Intent intent;
			if (VpnConfig.isKeepAlive() && VpnConfig.isWifiOnly()) {
				new KnoxVpnHelper(context).setEnabled(true);
				intent = VpnService.prepare(context);
			} else {
				intent = VpnService.prepare(context);
			}
			// prepare returns null only when VPN permission is already granted. Otherwise nothing
			// is started, because consent needs an activity.
			if (intent == null) {
				String packageName = context.getPackageName();
				Intent service = new Intent(context,
						FreewayDataflexEnterpriseVpnService.class)
						.putExtra(packageName + ".ADDRESS",
								VpnConfig.getServerHost())
						.putExtra(packageName + ".PORT",
								VpnConfig.getServerPort())
						.putExtra(packageName + ".SECRET",
								VpnConfig.getAccountName());
				Logger.debug("VpnController", "Starting Service");
				context.startService(service);
			}
		}
	}

	/**
	 * Order: close the sink, then disconnect, then DISCONNECTING, then stop or flush stats, then
	 * IDLE. Listeners see DISCONNECTING before IDLE.
	 */
	final void tearDownConnection() {
		if (connector != null) {
			connector.closeDataSink();
		}
		disconnect(false);
		stateMachine.setValue(VpnState.DISCONNECTING, VpnState.DISCONNECTING);
		if (VpnConfig.isUseSsl()) {
			if (vpnService != null)
				vpnService.flushNow();
		} else if (VpnConfig.isRequireCertificate()) {
			if (sdkService != null)
				sdkService.stopStatsCollection();
		} else {
			if (fallbackService != null)
				fallbackService.stopStatsCollection();
		}
		stateMachine.setValue(VpnState.IDLE, VpnState.IDLE);
		if (statsListener != null)
			statsListener.onToggle(false);
		VpnServiceRegistry.set((VpnService) null);
		InitializationManager
				.setState(InitializationManager.InitState.UNINITIALIZED);
	}

	public void sendCommand(VpnEvent command, Object obj) {
		// A command equal to the previous one is dropped, so repeated requests such as
		// DISCONNECT_VPN are coalesced until a different command is sent.
		if (lastCommand == null || lastCommand != command) {
			lastCommand = command;
			Message msg = Message.obtain(connectionHandler);
			msg.what = command.ordinal();
			if (obj != null)
				msg.obj = obj;
			msg.sendToTarget();
		}
	}

	public void onTunnelCreated(boolean paused) {
		// When paused, the sender keeps its earlier attachment. connector and connectionParams
		// must already be set.
		if (!paused) {
			senderThread.attach(connector, this); // Set controller.
			receiverThread.attach(connector, this);
		}
		boolean connected;
		try {
			connected = connector.connect(connectionParams); // Connect socket.
		} catch (Exception e) {
			e.printStackTrace();
			connected = false;
		}

		if (connected) {
			Logger.debug("VpnController", "Tunnel Created Successfully.");
			authHelper.sendAuthRequest();
		} else {
			Logger.debug("VpnController",
					"Tunnel Creation failed. Vpn Connection failed.");
			EventDispatcher
					.post(com.meltario.freeway.android.R.string.connection_failed);
			// On failure the service is unregistered and the state is FAILED rather than IDLE.
			stateMachine.setValue(VpnState.FAILED, VpnState.FAILED);
			VpnServiceRegistry.set((VpnService) null);
			InitializationManager
					.setState(InitializationManager.InitState.UNINITIALIZED);
		}
	}

	public void requestDisconnect(boolean removeConnection) {
		sendCommand(VpnEvent.DISCONNECT_VPN, removeConnection);
	}

	public class ConnectionAuthenticator {
		private boolean authenticated = false;

		public ConnectionAuthenticator() {
		}

		public boolean isAuthenticated() {
			return authenticated;
		}

		public void sendAuthRequest() {
			// The inner flag is reset only while the controller's own authenticated flag is false.
			if (!VpnController.this.authenticated)
				authenticated = false;
			senderThread.sendDelayedMessage(VpnEvent.SEND_AUTH,
					connectionParams.payload, 0L);
			// authenticate removes the timeout when the server's reply arrives in time.
			connectionHandler.sendEmptyMessageDelayed(VpnEvent.TIMEOUT.ordinal(),
					VpnConfig.timeoutSeconds * 1000L);
		}

		public boolean authenticate(String iFaceName, boolean force) {
			connectionHandler.removeMessages(VpnEvent.TIMEOUT.ordinal());
			// With force set, configure is skipped and the current flag decides. If configure
			// throws, the flag is left unchanged.
			if (!force && !authenticated) {
				try {
					authenticated = connector.configure(iFaceName,
							connectionParams.secret);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (authenticated) {
				Logger.debug("VpnController", "Connection Successful.");
				Logger.debug("VpnController", "New interface: " + iFaceName);
				onTunnelEstablished();
				// Packets from the server are read only once the session is authenticated.
				receiverThread.sendDelayedMessage(VpnEvent.RECV_DATA, null, 10L);
				InitializationManager
						.setState(InitializationManager.InitState.INITIALIZED);
			} else {
				Logger.error("VpnController",
						"Authentication failed");
				requestDisconnect(false);
				InitializationManager
						.setState(InitializationManager.InitState.UNINITIALIZED);
			}
			return authenticated;
		}
	}

	private void scheduleSendData() {
		senderThread.sendDelayedMessage(VpnEvent.SEND_DATA, null, 10L);
	}

	/**
	 * A null config is treated as a disconnect request.
	 */
	public void connect(ConnectionConfig connection, String serverName) {
		if (connection != null) {
			this.serverName = serverName;
			sendCommand(VpnEvent.CONNECT_VPN_CONFIG, connection);
		} else {
			requestDisconnect(false);
		}
	}

	public void setSponsorshipType(SponsorshipType sponsorshipType) {
		this.sponsorshipType = sponsorshipType;
	}

	public void setStatsListener(VpnSettings listener) {
		vpnStatusListener = listener;
	}

	/**
	 * autoConnect goes to the keepAlive and enablePersist to the strictMode of both the sender and
	 * the receiver, which reads them.
	 */
	public void setFlags(boolean autoConnect, boolean enablePersist) {
		senderThread.keepAlive = autoConnect;
		senderThread.strictMode = enablePersist;
		receiverThread.keepAlive = autoConnect;
		receiverThread.strictMode = enablePersist;
	}
}
