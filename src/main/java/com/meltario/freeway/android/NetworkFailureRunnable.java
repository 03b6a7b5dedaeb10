/*
 * Posted by onCatalogFetched after a failed fetch; it reports NOT_AVAILABLE with
 * NETWORK_FETCH_FAILED on the provider's handler thread.
 */
package com.meltario.freeway.android;

import com.meltario.freeway.android.CatalogManager.UpdateType;

class NetworkFailureRunnable implements Runnable {

		final CatalogProvider owner;
		NetworkFailureRunnable(final CatalogProvider owner) {
			this.owner = owner;
		}
		@Override
		public void run() {
			owner.notifyStatus(UpdateType.NOT_AVAILABLE, CatalogManager.FetchState.NETWORK_FETCH_FAILED);
		}
	}
