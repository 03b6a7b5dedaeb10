/*
 * Builds the base request URL: the configured endpoint, or a default host chosen by build type,
 * followed by a fixed version path ending in "/". getScheme supplies the prefix that callers put
 * in front, so a full URL is getScheme(...) + buildUrl(...) + method name.
 */
package com.meltario.freeway.android.catalog;

import android.text.TextUtils;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;

public class ApiEndpoints {
    private static boolean secure = true;

    /**
     * An empty or missing configured endpoint falls back to getDefaultHost. The trailing "/" of
     * the version path means callers append only a bare method name.
     */
    public static String buildUrl(AppSettings settings) {
        String endPoint = settings.getString(AppSettings.ConfigKey.FREEWAY_API_ENDPOINT, true);
        if (TextUtils.isEmpty(endPoint)) {
            endPoint = getDefaultHost(settings);
        }
        endPoint += getVersionPath();
        return endPoint;
    }

    public static String getDefaultHost(AppSettings settings) {
        return AppUtils.isProduction() ? "api.example" : "qa.api.example";
    }

    public static String getVersionPath() {
        return "/scspsd/v2/";
    }

    public static String getScheme(boolean secure) {

        String scheme = "http://";
        if (secure) {
            final AppSettings appPrefs = ServiceLocator.get(AppSettings.class);
            scheme = AppUtils.isProduction() && ApiEndpoints.secure ? "https://" : "http://";
        }
        return scheme;
    }

    public static void setSecure(boolean secure) {
        ApiEndpoints.secure = secure;
    }
}
