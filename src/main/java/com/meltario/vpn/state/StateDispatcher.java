/*
 * Runs on the main thread after StateCallback posts it. It works out the current VpnState and
 * starts or stops eligibility management based on it. The state is taken from the event payload
 * when there is one, then from the service's controller, and otherwise stays IDLE. The owner's
 * vpnBase and listeners are shared with VpnConnectionListener and are read directly.
 */
package com.meltario.vpn.state;

import com.core.lib.util.Logger;
import com.meltario.vpn.FreewayDataflexEnterpriseVpnService;
import com.meltario.vpn.VpnController;

/**
 * Mirrors the VPN state into VpnEligibilityManager, then notifies every StateListener with that
 * state.
 */
class StateDispatcher implements Runnable {
    final StateCallback listener;
    final Object[] args;

    StateDispatcher(StateCallback listener, Object[] args) {
        this.listener = listener;
        this.args = args;
    }

    @Override
    public void run() {
        // While no StateListener is registered, nothing happens at all, including the eligibility
        // update.
        if (listener.owner.listeners != null &&
                listener.owner.listeners.size() > 0) {
            FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();

            VpnState state = VpnState.IDLE;

            Logger.log("VpnConnectionStateListener", "Service = " + (service == null ? "NULL" : service.getClass().getName()));

            // Get the model the event is carrying, if any.
            boolean containsModel = false;
            // args[0] must be an Object[] whose first element is the VpnState. For example, args =
            // {{CONNECTED}} gives CONNECTED, while args = {{}} leaves containsModel false.
            if (args != null &&
                    args.length > 0 &&
                    (Object[]) args[0] != null &&
                    ((Object[]) args[0]).length > 0) {
                containsModel = true;
                state = (VpnState) ((Object[]) args[0])[0];
                Logger.log("VpnConnectionStateListener", "Model data*********** = " + state);
            }

            if (service != null) {
                // The controller is asked only when the event carried no state. A null controller
                // keeps the IDLE default.
                if (!containsModel) {
                    VpnController controller = service.getController();

                    if (controller != null) {
                        state = controller.getConnectionState();
                    }
                }

                if (state != null &&
                        listener.owner.vpnBase != null) {
                    // CONNECTED and DISCONNECTING take no eligibility action, but they are still
                    // passed on to the listeners below.
                    switch (state) {
                        case IDLE:
                        case DELETED: {
                            listener.owner.vpnBase.stopManagement();
                            listener.owner.vpnBase.clearListener(FreewayDataflexEnterpriseVpnService.getInstance().getController());
                            break;
                        }
                        // The service is fetched again here. If it or its controller is null,
                        // management still starts, but without a controller listener.
                        case CONNECTING: {
                            VpnController controller = null;

                            FreewayDataflexEnterpriseVpnService service2 = FreewayDataflexEnterpriseVpnService.getInstance();

                            if (service2 != null) {
                                controller = service2.getController();
                            }

                            if (controller != null) {
                                listener.owner.vpnBase.setListener(controller);
                            }

                            listener.owner.vpnBase.startManagement();
                            break;
                        }
                        case FAILED:
                            listener.owner.vpnBase.stopManagement();
                            listener.owner.vpnBase.clearListener(FreewayDataflexEnterpriseVpnService.getInstance().getController());
                            break;
                    }
                }
            }
            else if (listener.owner.vpnBase != null) {
                listener.owner.vpnBase.stopManagement();
            }

            // A null state can come from the event payload or the controller; in that case no
            // listener is notified.
            if (state != null) {
                for (StateListener l : listener.owner.listeners) {
                    l.onStateChanged(state);
                }
            }
        }
    }
}
