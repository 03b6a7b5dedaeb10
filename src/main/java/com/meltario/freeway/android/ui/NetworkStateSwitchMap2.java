/*
 * Maps each ConnectionState constant to the case number that a switch over that enum uses, so the
 * switch works however the constants are ordered. A slot left unfilled stays 0 and selects the
 * default branch.
 */
package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.NetworkStateListener;

// Ordinal lookup table for switches over the connection state.
class NetworkStateSwitchMap2
{

    /**
     * Indexed by ConnectionState ordinal: CONNECTED 1, NOT_CONNECTED 2, NO_CONNECTION 3,
     * CONNECTING 4, ROAMING 5.
     */
    static final int $SwitchMap$com$meltario$freeway$android$NetworkStateListener$ConnectionState[];

    static 
    {
        // Sized from values() at class initialization, so it covers every constant present at run
        // time.
        $SwitchMap$com$meltario$freeway$android$NetworkStateListener$ConnectionState = new int[NetworkStateListener.ConnectionState.values().length];
        // A NoSuchFieldError for any one constant leaves only that slot at 0; the other four
        // entries are still set.
        try
        {
            $SwitchMap$com$meltario$freeway$android$NetworkStateListener$ConnectionState[NetworkStateListener.ConnectionState.CONNECTED.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$meltario$freeway$android$NetworkStateListener$ConnectionState[NetworkStateListener.ConnectionState.NOT_CONNECTED.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror1) { }
        try
        {
            $SwitchMap$com$meltario$freeway$android$NetworkStateListener$ConnectionState[NetworkStateListener.ConnectionState.NO_CONNECTION.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror2) { }
        try
        {
            $SwitchMap$com$meltario$freeway$android$NetworkStateListener$ConnectionState[NetworkStateListener.ConnectionState.CONNECTING.ordinal()] = 4;
        }
        catch (NoSuchFieldError nosuchfielderror3) { }
        try
        {
            $SwitchMap$com$meltario$freeway$android$NetworkStateListener$ConnectionState[NetworkStateListener.ConnectionState.ROAMING.ordinal()] = 5;
        }
        catch (NoSuchFieldError nosuchfielderror4) { }
    }
}
