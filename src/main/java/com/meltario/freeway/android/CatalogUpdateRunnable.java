/*
 * Runs the image cache's due-time check on the provider's handler thread after each catalog fetch,
 * whether it succeeded or failed.
 */
package com.meltario.freeway.android;

class CatalogUpdateRunnable implements Runnable {
	final CatalogProvider owner;
	CatalogUpdateRunnable(final CatalogProvider owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		ImageCache.clearCacheIfDue();
	}
}
