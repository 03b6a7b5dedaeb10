package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.Utils;

/**
 * Base of the offer fragments: the settings store and the device state that the empty-list
 * messages depend on.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Null until onCreate() has run.
     */
    protected AppSettings settings;

    protected final DeviceState deviceState = new DeviceState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = ServiceLocator.get(AppSettings.class);
    }

    /**
     * Answers from the connection and the catalog as they are at the moment of the call.
     */
    protected static class DeviceState {

        /**
         * A mobile (WWAN) network is connected or connecting.
         */
        public boolean hasWwanConnection() {
            return Utils.isMobileConnected();
        }

        /**
         * Wi-Fi is connected or connecting.
         */
        public boolean hasWifiConnection() {
            return Utils.isWifiConnected();
        }

        /**
         * True when the catalog lists no active (claimed) offer.
         */
        public boolean hasNoActiveOffers() {
            return ServiceLocator.get(CatalogManager.class).getCampaignsByType(Utils.ListType.ACTIVE).isEmpty();
        }
    }
}
