/*
 * Registers four shared services with the ServiceLocator, each under a class key: a
 * running-process timer, the web API client factory, the catalog factory and the offer
 * notification manager. Every registration passes null as its third argument.
 */
package com.meltario.freeway.android;

import com.core.lib.app.ContextProvider;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.smb.backgroundtask.CheckRunningProcessTimer;
import com.meltario.smb.backgroundtask.OfferNotificationManager;

class AppServiceRegistry extends ServiceLocator.Registrar<ServiceLocator.ServiceModule> {
	
	/**
	 * Kept for the registrar, but registerServices reads its context from ContextProvider, not
	 * from this field.
	 */
	final BaseFreewayApplication application;

	AppServiceRegistry(BaseFreewayApplication application) {
		super();
		this.application = application;
	}

	@Override
	protected void registerServices() {
		// Both services take ContextProvider.getContext(), so the application context must be set
		// before registerServices runs.
		register(CheckRunningProcessTimer.class, new CheckRunningProcessTimer(ContextProvider.getContext()), null);
		// NetworkTaskFactory goes under the WebApiCalls.ApiClient key, so a lookup by that
		// interface returns this instance.
		register(WebApiCalls.ApiClient.class, new NetworkTaskFactory(), null);
		register(CatalogProvider.CatalogFactory.class, new DefaultCatalogFactory(), null);
		register(OfferNotificationManager.class, new OfferNotificationManager(ContextProvider.getContext()), null);
	}

}
