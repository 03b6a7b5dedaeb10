/*
 * Supplies the SDK credentials and endpoint, preferring values saved in AppSettings and falling
 * back to fixed strings chosen by whether the build is production. The settings lookup runs once,
 * when the class is first loaded, so AppSettings must already be registered by then.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.core.lib.service.ServiceLocator;

public class SdkConfig {
	
	private static AppSettings settings = (AppSettings) ServiceLocator
			.get(AppSettings.class);

	/**
	 * Never read from settings; only the build type picks this value.
	 */
	public static String getAppUuid() {
		return AppUtils.isProduction() ?
			"YOUR_PRODUCTION_APP_UUID" :
			"YOUR_TEST_APP_UUID";
	}

	public static String getDevKey() {
		String devKey = settings.get(AppSettings.ConfigKey.DEV_KEY, true);
		if (TextUtils.isEmpty(devKey)) {
			devKey = AppUtils.isProduction() ?
					"YOUR_PRODUCTION_DEV_KEY" :
					"YOUR_TEST_DEV_KEY";
		}

		return devKey;
	}
	
	public static String getSdkEndpoint() {
		String sdkEndpoint = settings.get(AppSettings.ConfigKey.SDK_END_POINT, true);
		if (TextUtils.isEmpty(sdkEndpoint)) {
			sdkEndpoint = AppUtils.isProduction() ?
					"apis.sdk-service.example" :
					"apis.test.sdk-service.example";
		}

		return sdkEndpoint;
	}
}
