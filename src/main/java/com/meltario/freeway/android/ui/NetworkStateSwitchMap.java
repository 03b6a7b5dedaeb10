/*
 * Maps each UpdateType ordinal to a case number: AVAILABLE to 1, UI_UPDATE to 2, and any other
 * type to 0.
 */
package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.CatalogManager;

/**
 * Ordinal lookup table for switches over {@link CatalogManager.UpdateType}.
 */
class NetworkStateSwitchMap {

    static final int[] $SwitchMap$com$meltario$freeway$android$x$e = new int[CatalogManager.UpdateType.values().length];

    static {
        // A NoSuchFieldError for one constant skips just that entry.
        try {
            $SwitchMap$com$meltario$freeway$android$x$e[CatalogManager.UpdateType.AVAILABLE.ordinal()] = 1;
        } catch (NoSuchFieldError e1) {}
        try {
            $SwitchMap$com$meltario$freeway$android$x$e[CatalogManager.UpdateType.UI_UPDATE.ordinal()] = 2;
        } catch (NoSuchFieldError e1) {}
    }

}
