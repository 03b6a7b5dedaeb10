/*
 * Part of the backend stand-in (see BackendServer): the eligibility SDK's server.
 */
package com.meltario.standin;

final class SdkApi {

    private SdkApi() {
    }

    static void register(BackendServer server) {
    }
}
