package com.meltario.vpn.base;

import com.core.lib.util.IoUtils;
import com.core.lib.util.Logger;

import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Task that serializes the given KNOX profile to a local file named after that profile.
 */
class SaveProfileTask implements Runnable {

    final KnoxService service;
    final VpnProfile profile;

    SaveProfileTask(KnoxService svc, VpnProfile p) {
        service = svc;
        profile = p;
    }

    @Override
    public void run() {
        ObjectOutputStream out = null;
        OutputStream fileOut = null;
        try {
            try {
                // Mode 0 is Context.MODE_PRIVATE, so an existing file of the same name is
                // replaced. The file is named after this task's profile, and that same profile is
                // the object written.
                fileOut = service.openFileOutput(profile.profileAttributes.profileName, 0);
                out = new ObjectOutputStream(fileOut);
                out.writeObject(profile);
                Logger.log("KnoxService", "Profile saved Successfully");
            } catch (Exception e) {
                Logger.logException(e);
            }
        } finally {
            IoUtils.closeQuietly(fileOut);
            IoUtils.closeQuietly(out);
        }
    }
}
