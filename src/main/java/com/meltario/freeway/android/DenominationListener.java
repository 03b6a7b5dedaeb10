package com.meltario.freeway.android;

/**
 * Implemented by screens that wait for a denomination refresh; called on the main thread.
 */
public interface DenominationListener {
    /***
     *Callback for when a denomination refresh has finished
     * @param isEnabled whether the denominations were loaded
     */
    void onRefreshed(boolean isEnabled);
}
