/*
 * Runs on the main thread, posted there by NetworkStateManager.DispatchTask. It reads the current
 * connection through the manager that scheduled it, then passes the triggering intent and that
 * status to every registered listener in registration order. The status is null when
 * ContextProvider has no context, and listeners receive that null.
 */
package com.meltario.freewaysdk.android.base;

import com.core.lib.app.ContextProvider;

import java.util.Iterator;

class NetworkChangeDispatcher implements Runnable {
    final NetworkStateManager.DispatchTask task;

    NetworkChangeDispatcher(NetworkStateManager.DispatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        NetworkStateManager.ConnectionStatus status = this.task.outer.getCurrentConnection(ContextProvider.getContext());
        if (!NetworkStateManager.listeners.isEmpty()) {
            Iterator iterator = NetworkStateManager.listeners.iterator();
             while(iterator.hasNext()) {
                 NetworkStateManager.NetworkListener listener = (NetworkStateManager.NetworkListener) iterator.next();
                 listener.onNetworkChanged(this.task.intent, status);
             }
        }
    }
}
