/*
 * Builds the VPN library's service objects and registers them with ServiceLocator when the
 * registrar runs registerServices. The constructor keeps the Context that most components are
 * built with, and a flag that is only used to build VpnEligibilityManager. The static flags on
 * RequestCallback are read at the moment registerServices runs, so they need to be set before then
 * to change which optional components are registered.
 */
package com.meltario.vpn.state;

import android.content.Context;

import com.framework.core.extensions.DefaultExtension;
import com.framework.core.extensions.Extension;
import com.framework.core.extensions.ExtensionOptions;
import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.vpn.StatsUploadManager;
import com.meltario.vpn.SmbStatsUploadManager;
import com.meltario.vpn.StatsUploadService;
import com.meltario.vpn.api.EndpointConfig;
import com.meltario.vpn.base.VpnEligibilityManager;
import com.meltario.vpn.components.ContextComponent;
import com.meltario.vpn.usage.data.UsageTracker;

/**
 * Registers the library's components with the ServiceLocator; flags on RequestCallback decide which
 * optional components are installed.
 */
final class ComponentInstaller extends ServiceLocator.Registrar<ServiceLocator.ServiceModule> {
    final boolean useEligibilityManagement;
    /**
     * Context handed to the stats uploader, ContextComponent, VpnEligibilityManager and
     * UsageTracker constructors.
     */
    final Context context;

    ComponentInstaller(boolean useEligibilityManagement, Context context) {
        super();

        this.useEligibilityManagement = useEligibilityManagement;
        this.context = context;
    }

    @Override
    protected void registerServices() {
        Logger.log("VpnBase", "Installing Juice Components, useEligibilityManagement = " + useEligibilityManagement);

        // Exactly one stats uploader is registered: useStatsManager wins over
        // useSmbStatsManager, and StatsUploadService is the fallback.
        if (RequestCallback.useStatsManager) {
            register(StatsUploadManager.class,
                    new StatsUploadManager(context), null);
        }
        else if (RequestCallback.useSmbStatsManager) {
            register(SmbStatsUploadManager.class,
                    new SmbStatsUploadManager(context), null);
        }
        else {
            register(StatsUploadService.class,
                    new StatsUploadService(context), null);
        }

        register(ContextComponent.class,
                new ContextComponent(context), null);

        // EndpointConfig is built with no arguments and is registered whatever the flags say.
        register(EndpointConfig.class, new EndpointConfig(), null);

        // This is the only registration here that passes options as the third argument; every
        // other call passes null.
        if (RequestCallback.pendingFlag) {
            register(Extension.class,
                    new DefaultExtension(),
                    new ExtensionOptions());
        }

        // useEligibilityManagement only reaches VpnEligibilityManager, so it has no effect when
        // eligibilityEnabled is false.
        if (RequestCallback.eligibilityEnabled) {
            register(VpnEligibilityManager.class,
                    new VpnEligibilityManager(context, useEligibilityManagement), null);
        }

        // Always registered; its initialize method later looks up VpnEligibilityManager from
        // ServiceLocator when RequestCallback.isEligibilityEnabled() is true, and otherwise leaves
        // its manager reference null.
        register(VpnConnectionListener.class, new VpnConnectionListener(), null);

        // UsageTracker is registered unconditionally and receives the same context as the other
        // components.
        register(UsageTracker.class, new UsageTracker(context), null);
    }
}
