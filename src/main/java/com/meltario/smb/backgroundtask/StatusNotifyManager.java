package com.meltario.smb.backgroundtask;

import java.util.Observable;

import com.core.lib.util.Logger;
import com.meltario.vpn.state.RequestCallback;
import com.meltario.vpn.state.StateListener;
import com.meltario.vpn.state.VpnState;

/**
 * This class is responsible for observing state of VPN and broadcasting that state back to the
 * interested beans.
 */
public class StatusNotifyManager extends Observable implements StateListener {

    private static StatusNotifyManager instance;

    private StatusNotifyManager() {

    }

    /**
     * Generates Singleton object if not already created.
     * 
     * @return StatusNotifyManager instance
     */
    public static StatusNotifyManager getInstance() {
        if (instance == null) {
            instance = new StatusNotifyManager();
        }
        return instance;
    }

    /**
     * 
     * Called when the Android VPN state is switched.
     */
    @Override
    public void onStateChanged(VpnState state) {
        Logger.log("StatusNotifyManager", "StatusNotifyManager onVpnStateChanged is called.");

        if (state == VpnState.CONNECTED) {

        }

        setChanged();
        notifyObservers(state);
    }

    /**
     * Register for VPN state changes.
     */
    public void registerListener() {
        Logger.log("StatusNotifyManager", "registerListener for VpnConnection state in StatusNotifyManager class");
        RequestCallback.addStateListener(this);
    }

}
