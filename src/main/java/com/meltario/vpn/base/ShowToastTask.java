package com.meltario.vpn.base;

import android.widget.Toast;

/**
 * Task that displays a text message as a short toast notification.
 */
class ShowToastTask implements Runnable {

    final KnoxService service;
    final String message;

    ShowToastTask(KnoxService svc, String msg) {
        service = svc;
        message = msg;
    }

    @Override
    public void run() {
        // Toast.makeText needs a thread with a Looper, so run() must execute on such a thread,
        // such as the main thread.
        Toast.makeText(service.context, message, Toast.LENGTH_SHORT).show();
    }
}
