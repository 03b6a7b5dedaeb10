/*
 * Computes two constants once, when the class is first used, from FreewayConfig's environment: a
 * user-agent prefix picked by development versus production, and a development flag. A later
 * FreewayConfig.setProduction call does not change either value.
 */
package com.meltario.freewaysdk.android.base;

import com.meltario.freewaysdk.android.utils.StringUtils;

public class BuildInfo {
    public static final boolean isDevelopmentBuild;
    public static final String userAgent;

    public BuildInfo() {
    }

    static {
        userAgent = String.format("%s%s", new Object[]{FreewayConfig.isDevelopment() ? StringUtils.decode("") : StringUtils.decode(""), " "});
        isDevelopmentBuild = FreewayConfig.isDevelopment();
    }
}
