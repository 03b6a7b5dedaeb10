/*
 * Loads images into views through Glide and clears Glide's caches at most once a day, timed by
 * LAST_CLEAR_CACHE_TIME in AppSettings. Memory is cleared on the calling thread, disk through a
 * CacheClearThread.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.widget.ImageView;

import com.core.lib.app.ContextProvider;
import com.core.lib.service.ServiceLocator;

public class ImageCache {

	public static void loadImage(String url, ImageView view) {
        Context context = ContextProvider.getContext();
        if (context != null)
		    com.bumptech.glide.Glide.with(context).load(url).into(view);
	}

	public static void clearCacheIfDue() {
		if (shouldClearCache()) {
			Context context = ContextProvider.getContext();
			if (context != null) {
				com.bumptech.glide.Glide.get(context).clearMemory();
				new CacheClearThread().start();
			}
		}
	}

	/**
	 * The first call only stores now and returns false, since now is never at least now plus a
	 * day. Example: last clear at T, now T + 86,400,000 ms returns true and stores now.
	 */
	private static boolean shouldClearCache() {
		AppSettings settings = ServiceLocator.get(AppSettings.class);
		long lastClearCacheTime = settings.getLong(AppSettings.ConfigKey.LAST_CLEAR_CACHE_TIME, true);
		long now = System.currentTimeMillis();

		//Assign current time if this is the first time we are clearing cache.
		if (lastClearCacheTime == 0) {
			settings.put(AppSettings.ConfigKey.LAST_CLEAR_CACHE_TIME, now, true);
			lastClearCacheTime = now;
		}

		boolean overDayOld = now >= lastClearCacheTime + (24 * 60 * 60 * 1000);
		if (overDayOld) {
			settings.put(AppSettings.ConfigKey.LAST_CLEAR_CACHE_TIME, now, true);
		}

		return overDayOld;//when one day later or more.
	}
}
