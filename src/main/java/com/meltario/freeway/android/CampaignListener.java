package com.meltario.freeway.android;

/**
 * Listener of {@link CatalogManager} (added with CatalogManager.addListener). Both calls arrive on
 * the main thread. The bodies are empty so a listener overrides only what it needs.
 */
public interface CampaignListener {

    /** The campaign lists were rebuilt; dataExist is false when the catalog holds no campaign. */
    default void onDataLoaded(boolean dataExist) {
    }

    /**
     * The server reported the status of a top-up: status is PENDING, COMPLETED or ERROR (empty
     * when the request failed, error then says so).
     */
    default void onTopUpStatus(int topUpId, String status, String error) {
    }
}
