/*
 * Base class for event senders. It holds the app settings and a listener that subclasses call with
 * an event's mode, name and destination. The listener stays null until setListener is called.
 */
package com.meltario.freeway.android.events;

import com.meltario.freeway.android.AppSettings;

public class EventDispatcher {

    protected AppSettings prefs;
    protected EventListener listener;

    public EventDispatcher(AppSettings prefs) {
        this.prefs = prefs;
    }

    public interface EventListener {
        void onEvent(EventEnums.DispatchMode dispatchMode, String event, EventEnums.Destination destination);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }
}
