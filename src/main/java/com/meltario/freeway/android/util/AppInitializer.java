package com.meltario.freeway.android.util;

import android.content.Context;

import com.core.lib.app.ContextProvider;
import com.meltario.freeway.android.Utils;

/**
 * Checks what the device offers that the app's screens depend on: whether usage stats exist on
 * this platform and whether the user granted usage access. Utils keeps the answers
 * (isUsageStatsSupported, isUsageAccessDenied); they start as "unsupported", so this runs at
 * application start and again when the home screen opens, as the grant may have changed.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize() {
        Context context = ContextProvider.getContext();
        if (context != null) {
            Utils.checkUsageStatsSupport(context);
            Utils.checkUsageAccessGranted(context);
        }
    }
}
