/*
 * Runnable with an empty run method, holding its owning KnoxService.
 */
package com.meltario.vpn.base;

class EmptyRunnable implements Runnable {
    final KnoxService service;

    EmptyRunnable(KnoxService knoxService) { this.service = knoxService; }

    @Override
    public void run() {}
}
