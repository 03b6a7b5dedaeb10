/*
 * Maps enum constants to the case numbers that switches over UpdateType and FetchState use. Each
 * array has one slot per enum constant, found by ordinal. A slot that is never filled stays 0,
 * which matches no case, so a switch on that constant goes to its default branch.
 */
package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.CatalogManager.FetchState;
import com.meltario.freeway.android.CatalogManager.UpdateType;

// Ordinal lookup tables for switches over the catalog update type and state.
class CatalogStateSwitchMap
{

    /**
     * Indexed by UpdateType ordinal: NO_CHANGE 1, UI_UPDATE 2, AVAILABLE 3, NOT_AVAILABLE 4.
     */
    static final int $SwitchMap$com$meltario$freeway$android$catalog$UpdateType[];
    /**
     * Indexed by FetchState ordinal: NETWORK_FETCH_FAILED 1, NO_LOCATION 2, FILE_LOAD_FAILED 3.
     */
    static final int $SwitchMap$com$meltario$freeway$android$catalog$UpdateState[];

    static 
    {
        // Sized from values(), so the table always has one slot for every constant in the enum
        // loaded at run time.
        $SwitchMap$com$meltario$freeway$android$catalog$UpdateType = new int[UpdateType.values().length];
        // Each constant is looked up in its own try block. If a constant is missing from the
        // loaded enum, NoSuchFieldError is swallowed, only that slot stays 0, and the remaining
        // slots are still filled.
        try
        {
            $SwitchMap$com$meltario$freeway$android$catalog$UpdateType[UpdateType.NO_CHANGE.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$meltario$freeway$android$catalog$UpdateType[UpdateType.UI_UPDATE.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror1) { }
        try
        {
            $SwitchMap$com$meltario$freeway$android$catalog$UpdateType[UpdateType.AVAILABLE.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror2) { }
        try
        {
            $SwitchMap$com$meltario$freeway$android$catalog$UpdateType[UpdateType.NOT_AVAILABLE.ordinal()] = 4;
        }
        catch (NoSuchFieldError nosuchfielderror3) { }
        // Built the same way as the UpdateType table, but from FetchState's constants.
        $SwitchMap$com$meltario$freeway$android$catalog$UpdateState = new int[FetchState.values().length];
        try
        {
            $SwitchMap$com$meltario$freeway$android$catalog$UpdateState[FetchState.NETWORK_FETCH_FAILED.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror4) { }
        try
        {
            $SwitchMap$com$meltario$freeway$android$catalog$UpdateState[FetchState.NO_LOCATION.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror5) { }
        try
        {
            $SwitchMap$com$meltario$freeway$android$catalog$UpdateState[FetchState.FILE_LOAD_FAILED.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror6) { }
    }
}
