package com.meltario.freeway.android;

import com.common.core.app.AppContextProvider;

/**
 * Runs its cache call off the calling thread. It is started only by ImageCache.clearCacheIfDue.
 */
final class CacheClearThread extends Thread {
	@Override
	public void run() {
		com.a.a.e_2.a(AppContextProvider.getContext()).f();
	}
}
