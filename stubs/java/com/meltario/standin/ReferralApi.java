/*
 * Part of the backend stand-in (see BackendServer): referral credits and the URL shortener.
 */
package com.meltario.standin;

final class ReferralApi {

    private ReferralApi() {
    }

    static void register(BackendServer server) {
    }
}
