/*
 * Runs on the provider's executor when a success callback has no response body, recording a failed
 * fetch and logging the elapsed time.
 */
package com.meltario.freeway.android;

class CatalogFailureRunnable implements Runnable {

	final CatalogCallback parent;
	
	CatalogFailureRunnable(CatalogCallback parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		parent.owner.onCatalogFetched(null, true);
		com.meltario.freeway.android.Utils.logApiDuration(System.currentTimeMillis(), parent.startTime, "getContentCatalog");
	}
}
