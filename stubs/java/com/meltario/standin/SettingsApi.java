/*
 * Part of the backend stand-in (see BackendServer): the settings rows' requests (request an app).
 */
package com.meltario.standin;

final class SettingsApi {

    private SettingsApi() {
    }

    static void register(BackendServer server) {
    }
}
