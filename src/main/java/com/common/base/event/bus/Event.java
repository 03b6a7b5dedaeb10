package com.common.base.event.bus;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value that notifies its listeners, synchronously on the setting thread, when it is set.
 * Listeners may be added or removed at any time, including from inside a notification.
 */
public class Event<T> {

    /**
     * DEFAULT notifies only when the new value differs (by equals) from the current one; NEVER
     * never skips a notification, so every setValue reaches the listeners.
     */
    public enum NotifyMode {
        DEFAULT,
        NEVER
    }

    private final NotifyMode mode;
    private final CopyOnWriteArrayList<EventCallback<T>> listeners = new CopyOnWriteArrayList<EventCallback<T>>();
    private T value;

    protected Event(NotifyMode mode) {
        this.mode = mode;
    }

    public static <T> Event<T> create(NotifyMode mode) {
        return new Event<T>(mode);
    }

    public synchronized T getValue() {
        return value;
    }

    /**
     * Stores v, then notifies each listener with this event and the args array as a single
     * argument.
     */
    public void setValue(T v, Object... args) {
        boolean changed;
        synchronized (this) {
            changed = (value == null) ? v != null : !value.equals(v);
            value = v;
        }
        if (!changed && mode == NotifyMode.DEFAULT) {
            return;
        }
        for (EventCallback<T> callback : listeners) {
            // A listener removed by an earlier one during this dispatch is not called.
            if (listeners.contains(callback)) {
                callback.onEvent(this, (Object) args);
            }
        }
    }

    /** Adds callback; adding one that is already registered has no effect. */
    public void addListener(EventCallback<T> callback) {
        listeners.addIfAbsent(callback);
    }

    public void removeListener(EventCallback<T> callback) {
        listeners.remove(callback);
    }
}
