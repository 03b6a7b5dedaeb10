package com.meltario.vpn.state;

import com.framework.core.services.events.EventHandler;
import com.framework.core.services.events.EventSource;

class StateCallback extends EventHandler<VpnState> {
    final VpnConnectionListener owner;

    StateCallback(VpnConnectionListener owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(EventSource<VpnState> sender, Object... args) {
        // Posting to the main looper makes StateDispatcher, and so every StateListener, run on the
        // main thread.
        owner.mainHandler.post(new StateDispatcher(this, args));
    }
}
