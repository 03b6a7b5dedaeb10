/*
 * Clears Glide's disk cache off the calling thread, as Glide requires.
 */
package com.meltario.freeway.android;

import com.core.lib.app.ContextProvider;

final class CacheClearThread extends Thread {
	@Override
	public void run() {
		com.bumptech.glide.Glide.get(ContextProvider.getContext()).clearDiskCache();
	}
}
