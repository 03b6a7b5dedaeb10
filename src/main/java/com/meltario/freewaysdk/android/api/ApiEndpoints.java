/*
 * Supplies the host, path and scheme pieces that ApiRequests joins into request URLs. Two static
 * overrides, set through setOverrideHost and setOverridePath, are read each time a URL is built,
 * so a change affects only later requests. A non-empty override host replaces the built-in host,
 * and getApiPath falls back to getApiHost when no override path is set.
 */
package com.meltario.freewaysdk.android.api;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.base.FreewayConfig;

public class ApiEndpoints
{
	private static String overrideHost;
	private static String overridePath;

	public static String getRootPath()
	{
		return "";
	}

	public static String getApiHost()
	{
		// TextUtils.isEmpty is true for both null and a zero-length string, so clearing the
		// override with either value restores the built-in host.
		if (TextUtils.isEmpty(overrideHost)) {
			if(FreewayConfig.isDevelopment())
				return "api.service.example";
			else
				return "api.service.example";
		}
		return overrideHost;
	}

	public static String getDefaultHost() {
		return "api" + (FreewayConfig.isDevelopment() ? "" : "") + ".service.example";
	}

	// API host without a port suffix
	public static String getHostName() {
		String host = getApiHost();
		if (host.contains(":")) {
			// The split keeps only the part before the first colon, so an override such as
			// "h.example:8443" gives "h.example".
			String[] hostParts = host.split(":");
			host = hostParts[0];
		}
		return host;
	}

	public static void setOverrideHost(String override)
	{
		overrideHost = override;
	}

	public static void setOverridePath(String path) {
		overridePath = path;
	}

	public static String getApiPath() {
		// The override path is used exactly as given, so it must end where an endpoint name such
		// as "setManifest" can be appended directly.
		String apiPath = overridePath;
		if (TextUtils.isEmpty(overridePath)) {
			apiPath = getApiHost() + "";
		}
		return apiPath;
	}

	public static String getEmptySuffix() {
		return "";
	}

	public static String getScheme(boolean secure)
	{
		return secure ? "https://" : "http://";
	}
}
