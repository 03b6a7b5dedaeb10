/*
 * Runs Utils.fetchAdvertisingId on its own thread, passing the application's context.
 */
package com.meltario.freeway.android;

class AppInitThread extends Thread {

    final BaseFreewayApplication application;

    AppInitThread(BaseFreewayApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        Utils.fetchAdvertisingId(application.getApplicationContext());
    }
}
