package com.meltario.freeway.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.core.lib.app.ContextProvider;

/**
 * Build and feature flags of the app.
 * <ul>
 * <li>debug: the app is a debuggable build (debug-only toasts, 30 s poll intervals);</li>
 * <li>production: requests go to the production servers (https, production keys, daily
 * intervals); set at start from the IS_PRODUCTION setting and by the settings switch;</li>
 * <li>enabled / locale selectable: the development features of the resource flag
 * R.bool.is_development (hidden settings, locale choice, server-driven refresh period).</li>
 * </ul>
 */
public final class AppUtils {

    private static volatile boolean production;

    private AppUtils() {
    }

    /** True for a debuggable build. */
    public static boolean isDebug() {
        Context context = ContextProvider.getContext();
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Same as {@link #isDebug()}. */
    public static boolean isDebugBuild() {
        return isDebug();
    }

    /** Same as {@link #isDebug()}. */
    public static boolean isDebugEnabled() {
        return isDebug();
    }

    /** Same as {@link #isDebug()}. */
    public static boolean isDebugMode() {
        return isDebug();
    }

    public static boolean isProduction() {
        return production;
    }

    /** Selects the production (true) or the test (false) servers for the running process. */
    public static void setProductionServer(boolean useProduction) {
        production = useProduction;
    }

    /** True when the development features are built in (R.bool.is_development). */
    public static boolean isEnabled() {
        Context context = ContextProvider.getContext();
        return context != null && context.getResources().getBoolean(R.bool.is_development);
    }

    /** True when the user may choose the app's language (a development feature). */
    public static boolean isLocaleSelectable() {
        return isEnabled();
    }
}
