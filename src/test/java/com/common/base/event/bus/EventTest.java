package com.common.base.event.bus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventTest {

    static class Recorder extends EventCallback<String> {
        final List<Object[]> calls = new ArrayList<Object[]>();
        Event<String> source;

        @Override
        public void onEvent(Event<String> source, Object... args) {
            this.source = source;
            calls.add(args);
        }
    }

    @Test
    public void setValueNotifiesWithSourceAndArgsAsOneArgument() {
        Event<String> event = Event.create(Event.NotifyMode.DEFAULT);
        Recorder recorder = new Recorder();
        event.addListener(recorder);

        event.setValue("up", "up", 7);

        assertSame(event, recorder.source);
        assertEquals(1, recorder.calls.size());
        Object[] args = recorder.calls.get(0);
        assertEquals(1, args.length);
        assertArrayEquals(new Object[] {"up", 7}, (Object[]) args[0]);
    }

    @Test
    public void listenerRemovedDuringDispatchIsNotCalled() {
        final Event<String> event = Event.create(Event.NotifyMode.NEVER);
        final Recorder removed = new Recorder();
        final List<String> remover = new ArrayList<String>();
        event.addListener(new EventCallback<String>() {
            @Override
            public void onEvent(Event<String> source, Object... args) {
                remover.add(source.getValue());
                source.removeListener(this);
                source.removeListener(removed);
            }
        });
        event.addListener(removed);

        event.setValue("a");
        event.setValue("b");

        assertEquals(1, remover.size());
        assertEquals(0, removed.calls.size());
    }

    @Test
    public void defaultSkipsAnUnchangedValueAndNeverNotifiesEveryTime() {
        Event<String> byDefault = Event.create(Event.NotifyMode.DEFAULT);
        Event<String> never = Event.create(Event.NotifyMode.NEVER);
        Recorder defaultRecorder = new Recorder();
        Recorder neverRecorder = new Recorder();
        byDefault.addListener(defaultRecorder);
        never.addListener(neverRecorder);

        for (String value : new String[] {"x", "x", "y"}) {
            byDefault.setValue(value);
            never.setValue(value);
        }

        assertEquals(2, defaultRecorder.calls.size());
        assertEquals(3, neverRecorder.calls.size());
    }
}
