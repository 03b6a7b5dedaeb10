package com.meltario.vpn;

import android.os.Handler;
import android.os.Message;

import com.core.lib.util.Logger;
import com.meltario.vpn.base.VpnConfig;
import com.meltario.vpn.state.InitializationManager;
import com.meltario.vpn.state.VpnState;

import java.io.IOException;

/**
 * Package private implementation of {@link Handler.Callback} to handle the {@link Message}s being
 * sent to the {@link VpnController}. This handler is executed from
 * the {@link VpnController#connectionHandler} thread.
 */
class VpnMessageHandler implements Handler.Callback {
    final VpnController controller;

    VpnMessageHandler(VpnController controller) {
        this.controller = controller;
    }

    /**
     * Looks up msg.what by index in VpnController.commands, so it must be a valid index into that
     * array. Returning false also lets the Handler's own handleMessage run.
     */
    @Override public boolean handleMessage(Message msg) {
        switch (VpnController.commands[msg.what]) {
            case INIT_VPN_CONNECTION:
                // The state reads CONNECTING before the connector is stored. With auto reconnect,
                // it moves on to CONNECTED once the tunnel is configured.
                controller.stateMachine.setValue(VpnState.CONNECTING, VpnState.CONNECTING);
                controller.connector = (VpnTunnel) msg.obj;
                if (VpnConfig.isAutoReconnect()) {
                    InitializationManager.setState(InitializationManager.InitState.INITIALIZED);
                    try {
                        // Null parameters make configure fall back to its defaults. On an
                        // IOException the VPN is disconnected and the tunnel is not attached.
                        controller.connector.configure(null, null);
                        controller.stateMachine.setValue(VpnState.CONNECTED, VpnState.CONNECTED);
                        controller.senderThread.attach(controller.connector, controller);
                        controller.onTunnelEstablished();
                    } catch (IOException e) {
                        e.printStackTrace();
                        controller.requestDisconnect(true);
                    }
                }
                break;
            case CONNECT_VPN_CONFIG:
                /**
                 * Remove pending command when a new command is executed
                 */
                controller.connectionHandler.removeMessages(VpnEvent.CONNECT_VPN_CONFIG.ordinal());

                // With auto reconnect on, this command only clears the queue and does nothing
                // else.
                if(!VpnConfig.isAutoReconnect())
                {
                    Logger.info("VpnController", "Executing msg: Connect vpn Config");
                    // Authentication is reset before the new params are stored. The old connection
                    // is torn down before the tunnel is created again.
                    controller.authenticated = false;
                    controller.connectionParams = (ConnectionConfig) msg.obj;

                    controller.disconnect(false);

                    controller.onTunnelCreated(false);
                }
                break;
            case TIMEOUT:
                EventDispatcher.post(com.meltario.freeway.android.R.string.auth_timeout);
                // The state passes through DISCONNECTING and ends at IDLE, with disconnect running
                // in between.
                controller.stateMachine.setValue(VpnState.DISCONNECTING, VpnState.DISCONNECTING);
                controller.disconnect(false);
                controller.stateMachine.setValue(VpnState.IDLE, VpnState.IDLE);

                break;
            case DISCONNECT_VPN:
                Logger.info("VpnController", "Executing msg: Disconnecting Vpn");
                controller.tearDownConnection();
                // msg.obj must be the Boolean reconnect flag.
                controller.autoReconnect((Boolean) msg.obj);

                break;
            case AUTH_RECEIVED:
                Logger.info("VpnController", "Executing msg: Auth Received");

                /**
                 * Update state
                 */
                if (controller.authHelper.authenticate((String) msg.obj, controller.authenticated)) {
                    controller.stateMachine.setValue(VpnState.CONNECTED, VpnState.CONNECTED);
                    if (VpnController.statsListener != null) {
                        VpnController.statsListener.onToggle(true);
                    }
                    // The flag is set only after a successful authenticate.
                    controller.authenticated = true;
                }

                break;
            case RELEASE:
                Logger.info("VpnController", "Executing msg: release");
                controller.tearDownConnection();
                // This drops every queued message and then stops the looper, so no message is
                // handled after RELEASE.
                controller.connectionHandler.removeCallbacksAndMessages(null);
                controller.connectionHandler.getLooper().quit();
                break;
            case TRIP_VPN_CONNECTION:
                Logger.warn("VpnController", "Tripping vpn connection.[This should happen only while dev testing]");
                if (controller.isConnected()) {
                    controller.requestDisconnect((Boolean) msg.obj);
                }
                // The timeout is scheduled even when no connection was open.
                controller.scheduleTimeout();
                break;
            default:
                break;
        }
        return false;
    }
}
