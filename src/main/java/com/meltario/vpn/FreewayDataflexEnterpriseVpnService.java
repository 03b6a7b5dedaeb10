package com.meltario.vpn;

import android.content.Intent;
import android.net.VpnService;

import com.core.lib.util.Logger;
import com.meltario.vpn.base.VpnConfig;
import com.meltario.vpn.base.VpnEventListener;
import com.meltario.vpn.state.RequestCallback;

/**
 * VPN service that builds a VpnController in onCreate and starts the tunnel only once a service
 * listener has been registered.
 */
public class FreewayDataflexEnterpriseVpnService extends VpnService {
	private static com.meltario.vpn.base.VpnController connectionListener;
	/**
	 * Set by the constructor and cleared in onRevoke and onDestroy, so getInstance returns null
	 * once the service is gone.
	 */
	private static FreewayDataflexEnterpriseVpnService instance;
	private static VpnEventListener serviceListener;
	private VpnController controller;

	public static FreewayDataflexEnterpriseVpnService getInstance() {
		return instance;
	}

	public static void setServiceListener(VpnEventListener listener) {
		serviceListener = listener;
	}

	/**
	 * Registers the Knox controller: it is handed each controller this service makes, enabled once
	 * the tunnel is up, and it names the tunnel's session.
	 */
	public static void setConnectionListener(com.meltario.vpn.base.VpnController listener) {
		connectionListener = listener;
		VpnController.listener = listener;
		VpnTunnel.baseController = listener;
		if (instance != null && instance.controller != null) {
			listener.setState(instance.controller);
		}
	}

	public FreewayDataflexEnterpriseVpnService() {
		instance = this;
	}

	public VpnController getController() {
		return controller;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug("DataflexEnterpriseVpnService", "oncreate");
		// onCreate always runs before onStartCommand, so controller is non-null in every later
		// callback.
		controller = new VpnController();
		RequestCallback.onControllerCreated(controller);
	}

	/**
	 * Flags are pushed to the controller on every start. The tunnel is only started when
	 * setServiceListener has been called first; otherwise the start is a no-op.
	 */
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int id) {
		controller.setFlags(VpnConfig.isAutoConnect(), VpnConfig.isKeepAlive());
		Logger.debug("DataflexEnterpriseVpnService",
				"onStartCommand -> Service Listener = "
						+ (serviceListener == null ? "NULL" : serviceListener
								.getClass().getName()));
		if (serviceListener != null) {
			serviceListener.onStateChanged();
			attachController();
			startTunnel();
		}
		// Not sticky: the system does not recreate the service after killing it. Restarts come
		// from VpnController.autoReconnect calling startService.
		return START_NOT_STICKY;
	}

	private void attachController() {
		if (connectionListener != null) {
			connectionListener.setState(controller);
		}
	}

	public void startTunnel() {
		try {
			VpnTunnel connection = new VpnTunnel(this, new VpnService.Builder());
			// VpnController.sendCommand drops a command equal to the previous one, so a second
			// INIT_VPN_CONNECTION in a row is ignored.
			controller.sendCommand(VpnEvent.INIT_VPN_CONNECTION, connection);
		} catch (Exception e) {
			e.printStackTrace();
			EventDispatcher
					.post(com.meltario.freeway.android.R.string.connection_failed);
		}
	}

	/**
	 * Called when VPN permission is taken away. The controller is released before stopSelf so the
	 * RELEASE command is queued while this service still exists.
	 */
	@Override
	public synchronized void onRevoke() {
		EventDispatcher.post(com.meltario.freeway.android.R.string.revoked);
		releaseController();
		stopSelf();
		instance = null;
	}

	@Override
	public synchronized void onDestroy() {
		releaseController();
		instance = null;
	}

	private void releaseController() {
		if (controller != null) {
			controller.sendCommand(VpnEvent.RELEASE, null);
		}
	}
}
