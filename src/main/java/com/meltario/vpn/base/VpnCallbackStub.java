/*
 * VpnCallbackStub takes KNOX VPN requests and turns them into actions on KnoxService. Each
 * lifecycle call (create, remove, start, stop) first records its command with updateState and
 * posts a status note, then does its work. Profile state is shared through the static
 * KnoxService.profile: createConnection sets it, removeConnection may clear it, and getConnection
 * reads it or refills it from disk. Start and stop are not carried out in the call itself; they
 * are posted to service.handler as messages. The certificate, mode and listing calls only log and
 * return fixed values.
 */
package com.meltario.vpn.base;

import com.core.lib.util.Logger;
import com.remote.ipc.vpn.knox.aidl.callback.CertificateInfo;
import com.remote.ipc.vpn.knox.aidl.callback.IVpnCallback;
import com.meltario.vpn.VpnController;
import com.meltario.vpn.state.VpnState;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KNOX VPN service interface implementation.
 *
 * Receives KNOX VPN requests and dispatches them to KnoxService.
 */
class VpnCallbackStub extends IVpnCallback.Stub {

    final KnoxService service;

    VpnCallbackStub(KnoxService svc) {
        service = svc;
    }

    @Override
    public int createConnection(String jsonConfig) {
        Logger.log("KnoxService", "Jsonprofile received");
        service.updateState(VpnController.ConnectionCommand.CREATE_CONNECTION);
        service.notifyStatus("Create Connection");

        try {
            // The JSON is parsed before the assignment, so a malformed config throws here, leaves
            // the previous in-memory profile untouched and skips the save.
            KnoxService.profile = new VpnProfile(new JSONObject(jsonConfig));
            service.saveProfileAsync(KnoxService.profile);
        } catch (JSONException e) {
            Logger.log("KnoxService", "Profile Creation Failed");
            e.printStackTrace();
            // 1 is createConnection's only non-zero result; updateState and notifyStatus have
            // already run for the create command by this point.
            return 1;
        }

        Logger.log("KnoxService", "Profile Successfully Created");
        return 0;
    }


    @Override
    public int removeConnection(String profileName) {
        Logger.log("KnoxService", "profileName : " + profileName);
        service.updateState(VpnController.ConnectionCommand.REMOVE_CONNECTION);
        service.notifyStatus("Remove Connection");

        // The file of the requested name is deleted whether or not a profile is in memory.
        // Deletes by the requested name, not by the in-memory profile's name. The in-memory
        // profile is cleared only when its name matches.
        service.deleteProfileFile(profileName);
        // The name is compared only when a profile is in memory, so with one loaded a null
        // profileName throws here, while with none it is only passed to deleteProfileFile.
        if (KnoxService.profile != null
                && profileName.equalsIgnoreCase(KnoxService.profile.profileAttributes.profileName)) {
            KnoxService.profile = null;
        }
        return 0;
    }


    @Override
    public int startConnection(String profileName) {
        Logger.log("KnoxService", "profileName : " + profileName);
        service.updateState(VpnController.ConnectionCommand.START_CONNECTION);
        service.notifyStatus("Start Connection");
        // The start is posted to the service's handler as a message with what 1, and 0 is returned
        // at once, before the handler has processed it.
        service.handler.obtainMessage(1).sendToTarget();
        return 0;
    }

    @Override
    public int stopConnection(String profileName) {
        Logger.log("KnoxService", "profileName : " + profileName);
        service.updateState(VpnController.ConnectionCommand.STOP_CONNECTION);
        service.notifyStatus("Stop Connection");
        // Same pattern as startConnection, but with message what 2; the returned 0 does not wait
        // for the stop to happen.
        service.handler.obtainMessage(2).sendToTarget();
        return 0;
    }


    @Override
    public String getConnection(String profileName) {
        Logger.log("KnoxService", "profileName : " + profileName);
        service.notifyStatus("Get Connection");

        String profileJson = null;

        // Names match case-insensitively. Otherwise the profile is loaded from disk and replaces
        // the in-memory one; when nothing is loaded, the in-memory one is kept and null is returned.
        if (KnoxService.profile != null && profileName.equalsIgnoreCase(KnoxService.profile.profileAttributes.profileName)) {
            Logger.log("KnoxService", "getConnection retived profile from runtime variable");
            profileJson = KnoxService.profile.rawJson;
        } else {
            // Example: memory holds "Work" and "home" is requested, so the profile is loaded from
            // disk; if found, "home" becomes the current profile and a later
            // removeConnection("Home") clears it, since names match case-insensitively.
            VpnProfile loaded = service.loadProfile(profileName);
            if (loaded != null) {
                KnoxService.profile = loaded;
                Logger.log("KnoxService", "Desired Profile Loaded successfully from the disk");
                profileJson = KnoxService.profile.rawJson;
            }
        }

        return profileJson;
    }

    @Override
    public int getState(String profileName) {
        Logger.log("KnoxService", "getStat:  profileName = " + profileName);

        int code;
        // With no listener registered, the code of VpnState.IDLE is reported; the chosen code is
        // also posted through notifyStatus before it is returned.
        if (KnoxService.vpnListener == null) {
            code = VpnState.IDLE.getCode();
        } else {
            code = KnoxService.vpnListener.getConnectionState().getCode();
        }

        service.notifyStatus("getState :" + code);
        return code;
    }

    // --- Unsupported methods ---

    @Override
    public List<String> getAllConnections() {
        // Callers get null here, not an empty list.
        return null;
    }

    @Override
    public boolean setUserCertificate(String profileName, byte[] data, String encoding) {
        Logger.log("KnoxService", "profileName : " + profileName);
        return false;
    }

    @Override
    public boolean setCACertificate(String profileName, byte[] data) {
        Logger.log("KnoxService", "profileName : " + profileName);
        return false;
    }

    @Override
    public CertificateInfo getCACertificate(String profileName) {
        Logger.log("KnoxService", "profileName : " + profileName);
        return null;
    }

    @Override
    public CertificateInfo getUserCertificate(String profileName) {
        Logger.log("KnoxService", "profileName : " + profileName);
        return null;
    }

    @Override
    public String getErrorString(String profileName) {
        Logger.log("KnoxService", "profileName : " + profileName);
        return null;
    }

    @Override
    public int setVpnModeOfOperation(String profileName, int type) {
        Logger.log("KnoxService", "profileName : " + profileName);
        return 0;
    }

    @Override
    public int getVpnModeOfOperation(String profileName) {
        Logger.log("KnoxService", "profileName : " + profileName);
        return 0;
    }

    @Override
    public boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean enable, List permissions, int flags) {
        Logger.log("KnoxService", "profileName : " + profileName + "enableValidation : " + enable + "frequency : " + flags);
        return false;
    }

    @Override
    public boolean setAutoRetryOnConnectionError(String profileName, boolean enable) {
        Logger.log("KnoxService", "profileName : " + profileName + "enable: " + enable);
        // Unlike the other unsupported setters, this one reports true even though nothing is
        // stored.
        return true;
    }
}
