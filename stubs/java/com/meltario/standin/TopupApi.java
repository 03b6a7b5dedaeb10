/*
 * Part of the backend stand-in (see BackendServer): mobile credit top-ups and their denominations.
 */
package com.meltario.standin;

final class TopupApi {

    private TopupApi() {
    }

    static void register(BackendServer server) {
    }
}
