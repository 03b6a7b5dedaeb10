package com.meltario.smb.core.config;

import com.meltario.smb.apps.AppUtils;

/**
 * Whether the device-wide VPN options of the settings screen apply: they do once the app list is
 * loaded (AppUtils.getAppsLoaded), the same condition under which the settings screen shows the
 * device-wide option at all.
 */
public class SmbConfig {

    private SmbConfig() {
    }

    public static boolean isEnabled() {
        return AppUtils.getAppsLoaded();
    }
}
