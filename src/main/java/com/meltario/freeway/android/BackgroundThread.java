/*
 * Runs Utils.initParallelSpaceState on its own thread; run never reads the stored application.
 */
package com.meltario.freeway.android;

class BackgroundThread extends Thread {

    final BaseFreewayApplication application;

    BackgroundThread(BaseFreewayApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        Utils.initParallelSpaceState();
    }
}
