package com.common.base.event.bus;

/** Listener of an {@link Event}. */
public abstract class EventCallback<T> {

    /**
     * Called on the thread that set the value. source is the event itself; args holds one element,
     * the array of extra arguments given to {@link Event#setValue(Object, Object...)}.
     */
    public abstract void onEvent(Event<T> source, Object... args);
}
