/*
 * Moves VpnState events off the event bus thread by wrapping each event's args in a
 * StateDispatcher and posting it to the owner's main-thread handler.
 */
package com.meltario.vpn.state;

import com.common.base.event.bus.EventCallback;
import com.common.base.event.bus.Event;

class StateCallback extends EventCallback<VpnState> {
    final VpnConnectionListener owner;

    StateCallback(VpnConnectionListener owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(Event<VpnState> sender, Object... args) {
        owner.mainHandler.post(new StateDispatcher(this, args));
    }
}
