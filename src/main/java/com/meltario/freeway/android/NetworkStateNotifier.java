/*
 * Reads the current network status once and passes it, along with the event's network info, to
 * each registered NetworkStateListener observer.
 */
package com.meltario.freeway.android;

import com.core.lib.app.ContextProvider;

class NetworkStateNotifier implements Runnable {

	final NetworkStateListener.NetworkStateEvent event;

	NetworkStateNotifier(NetworkStateListener.NetworkStateEvent event) {
		this.event = event;
	}


    @Override
    public void run() {
        // Read once per run, so every observer in the loop sees the same status.
        NetworkStateListener.NetworkStatus state = NetworkStateListener.getNetworkState(ContextProvider.getContext());
        if(!NetworkStateListener.observers.isEmpty()){
            for(NetworkStateListener.NetworkStateObserver observer : NetworkStateListener.observers){
                observer.onNetworkStateChanged(event.networkInfo, state);
            }
        }
    }
}
