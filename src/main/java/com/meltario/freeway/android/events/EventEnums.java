/*
 * Groups the modes by which events are dispatched and the destinations they go to.
 */
package com.meltario.freeway.android.events;

public class EventEnums {
    public enum DispatchMode
    {
        ImmediateEvents,
        WifiBasedEvents,
        TimerBasedEvents;
    }

    public enum Destination {
        Freeway,
        CleverTap,
        All
    }
}
