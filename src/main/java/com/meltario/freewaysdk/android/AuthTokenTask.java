/*
 * Polling step that reads the stored auth token and passes it to its verifier's eligibility check.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.ConfigStore;

class AuthTokenTask implements Runnable {
    final RemoteVerifier owner;

    AuthTokenTask(RemoteVerifier owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Thread.interrupted() also clears the interrupt flag as it tests it.
        if (!Thread.interrupted()) {
            String token = owner.serviceClient.getString(ConfigStore.ConfigKey.AUTH_TOKEN);
            owner.checkEligibility(token);
        }
    }
}
