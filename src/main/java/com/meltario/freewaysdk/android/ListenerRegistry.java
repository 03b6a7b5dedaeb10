/*
 * Keeps OperatorAction listeners in a list; subclasses decide how startEligibilityProcess runs a
 * listener.
 */
package com.meltario.freewaysdk.android;

import java.util.ArrayList;
import java.util.List;

public abstract class ListenerRegistry {
    private final List<OperatorAction> listeners = new ArrayList<>();

    public void addListener(OperatorAction listener) {
        listeners.add(listener);
    }

    public abstract void startEligibilityProcess(OperatorAction listener);

    public void removeListener(OperatorAction listener) {
        // Removes only the first equal entry, because add accepts duplicates.
        listeners.remove(listener);
    }

}
