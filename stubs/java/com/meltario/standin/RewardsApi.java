/*
 * Part of the backend stand-in (see BackendServer): reward status and the offers' conversion URLs.
 */
package com.meltario.standin;

final class RewardsApi {

    private RewardsApi() {
    }

    static void register(BackendServer server) {
    }
}
