package com.meltario.vpn.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ServiceHandler extends Handler {
    final KnoxService service;
    ServiceHandler(KnoxService knoxService, Looper mainLooper) {
        super(mainLooper);
        this.service = knoxService;
    }

    @Override
    public void handleMessage(Message message) {
        // Runs on the main looper. what 1 triggers autoReconnect, 2 disconnects the VPN, and any
        // other code is ignored.
        switch(message.what) {
            case 1:
                service.autoReconnect();
                break;
            case 2:
                service.disconnectVpn();
                break;
            default:
                break;
        }
    }
}
