/*
 * Registers each SDK module with ServiceLocator under its class key, building the ones that need
 * it with the given Context. EligibilityManager also receives the Session force-eligible and
 * force-ineligible flags. ProxySocketFactory is registered under the ConnectionFactory key, so
 * lookups of that interface receive it. EligibilityTask and UsagePollTask look modules up while
 * they are being constructed, so they depend on this having run.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;

import com.core.lib.service.ServiceLocator;
import com.client.framework.http.ConnectionFactory;
import com.meltario.freewaysdk.android.api.ProxySocketFactory;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.NetworkStateManager;
import com.meltario.freewaysdk.android.base.SdkConfig;
import com.meltario.freewaysdk.android.utils.Logger;

final class ServiceRegistrar extends ServiceLocator.Registrar<ServiceLocator.ServiceModule> {
    final Context context;

    ServiceRegistrar(Context ctx) {
        this.context = ctx;
    }

    @Override
    protected void registerServices() {
        Logger.log(Session.logTag, "");
        this.register(ConnectionFactory.class, new ProxySocketFactory(), null);
        this.register(EligibilityManager.class, new EligibilityManager(this.context, Session.forceEligible, Session.forceIneligible), null);
        this.register(ConfigStore.class, new ConfigStore(this.context), null);
        this.register(SdkConfig.class, new SdkConfig(this.context), null);
        this.register(DomainCacheManager.class, new DomainCacheManager(), null);
        this.register(StatsManager.class, new StatsManager(this.context), null);
        this.register(NetworkStateManager.class, new NetworkStateManager(), null);
        this.register(ManifestChecker.class, new ManifestChecker(), null);
        this.register(EligibilityChecker.class, new EligibilityChecker(), null);
    }
}
