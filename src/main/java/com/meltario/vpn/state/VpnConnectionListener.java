/*
 * Keeps the client's StateListeners and attaches the shared StateCallback to the service's
 * VpnController, so that state events reach the listeners on the main thread. ServiceLocator calls
 * initialize, which sets vpnBase only when eligibility is enabled. While vpnBase is null,
 * StateDispatcher skips every management call.
 */
package com.meltario.vpn.state;

import android.os.Handler;
import android.os.Looper;

import com.core.lib.service.ServiceLocator;
import com.common.base.event.bus.EventCallback;
import com.meltario.vpn.FreewayDataflexEnterpriseVpnService;
import com.meltario.vpn.VpnController;
import com.meltario.vpn.base.VpnEligibilityManager;

import java.util.HashSet;
import java.util.Set;

class VpnConnectionListener implements ServiceLocator.ServiceModule {
    private final String logTag = "VpnConnectionStateListener";
    VpnEligibilityManager vpnBase;

    /**
     * Because this is a HashSet, adding the same listener twice keeps only one entry.
     */
    Set<StateListener> listeners = new HashSet<StateListener>();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    final EventCallback<VpnState> stateListener = new StateCallback(this);

    public ResultCode addListener(StateListener listener) {
        ResultCode result = ResultCode.NONE;

        // Ensure the argument is valid.
        if (listener == null) {
            result = ResultCode.INVALID_ARGUMENTS;
        }
        else {
            // A duplicate listener returns INVALID_STATE, but the code still goes on to attach the
            // callback to the controller.
            if (!listeners.add(listener)) {
                result = ResultCode.INVALID_STATE;
            }

            FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();

            VpnController controller = null;

            if (service != null) {
                controller = service.getController();
            }

            // With no service or controller yet, the handler is attached by the service once it
            // has made its controller (RequestCallback.onControllerCreated).
            if (controller != null) {
                controller.addStateListener(stateListener);
            }
        }

        return result;
    }

    @Override
    public void initialize() {
        if (RequestCallback.isEligibilityEnabled()) {
            // Relies on ComponentInstaller having registered VpnEligibilityManager under the same
            // eligibility setting.
            vpnBase = ServiceLocator.get(VpnEligibilityManager.class);
        }
    }
}
