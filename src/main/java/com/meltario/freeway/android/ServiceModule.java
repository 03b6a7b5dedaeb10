/*
 * Registers the app's services with ServiceLocator in a fixed order. Most of them receive the
 * application context from ContextProvider.
 */
package com.meltario.freeway.android;

import com.client.framework.http.ConnectionFactory;
import com.core.lib.app.ContextProvider;
import com.core.framework.network.NetworkClientConfig;
import com.core.framework.network.NetworkClientImpl;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.events.EventTracker;

class ServiceModule extends ServiceLocator.Registrar<ServiceLocator.ServiceModule> {


    private final SponsoredDataApplication owner;

    ServiceModule(SponsoredDataApplication owner) {
        this.owner = owner;
    }

    @Override
    protected void registerServices() {
        // BranchCreditManager.initialize() looks up AppSettings through ServiceLocator, so
        // AppSettings has to stay registered.
        register(AppSettings.class, new AppSettings(ContextProvider.getContext()), null);
        register(AppContextService.class, new AppContextService(ContextProvider.getContext()), null);
        register(TimestampTracker.class, new TimestampTracker(ContextProvider.getContext()), null);
        // The only registration here with a non-null third argument: NetworkClientImpl serves
        // ConnectionFactory with a NetworkClientConfig.
        register(ConnectionFactory.class, new NetworkClientImpl(), new NetworkClientConfig());
        register(PackageMonitor.class, new PackageMonitor(), null);
        register(AppRegistry.class, new AppRegistry(), null);
        register(CatalogManager.class, new CatalogManager(ContextProvider.getContext()), null);
        register(FreewaySDKManager.class, new FreewaySDKManager(ContextProvider.getContext()), null);
        register(SessionManager.class, new SessionManager(), null);
        register(OfferListMode.class, new OfferListMode(), null);
        register(TaskScheduler.class, new TaskScheduler(), null);
        register(LocationFixProvider.class, new LocationFixProvider(ContextProvider.getContext()), null);
        register(LocationTracker.class, new LocationTracker(ContextProvider.getContext()), null);
        register(RewardStatusManager.class, new RewardStatusManager(), null);
        register(TopupStatusManager.class, new TopupStatusManager(), null);
        register(MetaDataManager.class, new MetaDataManager(ContextProvider.getContext()), null);
        register(StatsReporter.class, new StatsReporter(), null);
        register(DenominationManager.class, new DenominationManager(), null);
        register(EventTracker.class, new EventTracker(), null);
        register(CountryEligibilityManager.class, new CountryEligibilityManager(), null);
        register(RewardCompletionTracker.class, new RewardCompletionTracker(), null);
        // The constructor only stores the context. BranchCreditManager looks up AppSettings and
        // EventTracker later, in initialize and trackReferralEarned.
        register(BranchCreditManager.class, new BranchCreditManager(ContextProvider.getContext()), null);
        register(RewardTracker.class, new RewardTracker(), null);
        register(ClientConfig.class, new ClientConfig(), null);
        register(UrlShortener.class, new UrlShortener(), null);
    }
}
