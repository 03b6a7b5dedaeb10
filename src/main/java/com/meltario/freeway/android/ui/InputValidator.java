package com.meltario.freeway.android.ui;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The categories of the loaded catalog, for the home screen's category drop-down. Entry 0 is the
 * catalog's all-apps category, which the drop-down shows as "view all".
 */
class InputValidator {

    private InputValidator() {
    }

    /**
     * Never null: empty while no catalog is loaded.
     */
    static List<CatalogWebDataModel.ContentCategory> getCategories() {
        CatalogManager catalogManager = ServiceLocator.get(CatalogManager.class);
        return new ArrayList<CatalogWebDataModel.ContentCategory>(
                Arrays.asList(catalogManager.campaignStore.getCatalog()));
    }
}
