package com.meltario.vpn.base;

import com.core.lib.util.Logger;
import com.meltario.vpn.state.RequestCallback;

/**
 * Runs on the main thread when the access token has expired and notifies the registered callback.
 */
final class TokenExpiredTask implements Runnable {
    @Override
    public void run() {

        Logger.log("VpnDataAccessor", "------------tOKEN EXPIRED-------------");
        // RequestCallback is always notified first. The registered callback runs only if one is
        // still set.
        RequestCallback.onTokenExpired();
        if (VpnConfig.callback != null) {
            VpnConfig.callback.execute();
        }
    }
}
