/*
 * Asks the server for the manifest and turns the reply into a manifest state, which it reports
 * through notifyState. createEligibilityRunnable gives the scheduler an AttEligibilityRunnable,
 * which calls checkManifest first and calls updateManifestState only when checkManifest returns
 * true. Both methods treat a 401 status as an expired token: they stop the periodic check and post
 * the expiry instead of reporting a state.
 */
package com.meltario.vpn.base;

import android.content.Context;

import com.core.lib.http.model.ResponseStatus;
import com.core.lib.net.WebResponse;
import com.core.lib.util.Logger;
import com.meltario.vpn.api.ServerClient;

import org.json.JSONObject;

class AttVerifier extends EligibilityVerifier {

    public AttVerifier(Context context) {
        super(context);
    }

    @Override
    protected Runnable createEligibilityRunnable() {
        Logger.debug("verifier", "using Att getEligibilityRunnable");
        return new AttEligibilityRunnable(this);
    }

    /**
     * Returns true only when a successful reply has a verifyManifest key, and then reports nothing
     * so that the caller fetches again. Every other outcome reports a state, or stops the check,
     * and returns false.
     */
    final boolean checkManifest() {
        try {
            WebResponse serverResponse = ServerClient.fetchManifest();
            if ((serverResponse.status == ResponseStatus.SUCCESS) && (serverResponse.body.data != null)) {
                if (((JSONObject) serverResponse.body.data).has("verifyManifest")) {
                    return true;
                } else if (((JSONObject) serverResponse.body.data).has("isVerified")) {
                    notifyState(ManifestState.MANIFEST_VERIFIED, null);
                } else {
                    notifyState(ManifestState.MANIFEST_NOT_VERIFIED, null);
                }
            } else {
                if (serverResponse.statusCode == 401) { // Access token expired.
                    stop();
                    // Notificamos que el token expiro.
                    VpnConfig.postTokenExpired();
                } else {
                    notifyState(ManifestState.MANIFEST_NOT_VERIFIED, null);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            notifyState(ManifestState.MANIFEST_NOT_VERIFIED, null);
        }
        return false;
    }

    /**
     * On this second fetch only the isVerified key decides between verified and not verified; a
     * verifyManifest key is not consulted here.
     */
    final void updateManifestState() {
        try {
            WebResponse serverResponse = ServerClient.fetchManifest();
            if ((serverResponse.status == ResponseStatus.SUCCESS) && (serverResponse.body.data != null)) {
                if (((JSONObject) serverResponse.body.data).has("isVerified")) {
                    notifyState(ManifestState.MANIFEST_VERIFIED, null);
                } else {
                    notifyState(ManifestState.MANIFEST_NOT_VERIFIED, null);
                }
            } else {
                if (serverResponse.statusCode == 401) { // Access token expired.
                    stop();
                    // Notificamos que el token expiro.
                    VpnConfig.postTokenExpired();
                } else {
                    notifyState(ManifestState.MANIFEST_NOT_VERIFIED, null);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            notifyState(ManifestState.MANIFEST_NOT_VERIFIED, null);
        }
    }
}
