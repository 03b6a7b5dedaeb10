package com.core.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ServiceLocatorTest {

    static final List<String> log = new ArrayList<String>();

    static class First implements ServiceLocator.ServiceModule {
        Second found;

        @Override
        public void initialize() {
            log.add("init First");
            found = ServiceLocator.get(Second.class);
        }
    }

    static class Second implements ServiceLocator.ServiceModule {
        @Override
        public void initialize() {
            log.add("init Second");
        }
    }

    interface Key extends ServiceLocator.ServiceModule {
    }

    static class KeyImpl implements Key {
        @Override
        public void initialize() {
        }
    }

    @Test
    public void initializesAfterTheWholeRegistrarInRegistrationOrder() {
        final First first = new First();
        final Second second = new Second();
        log.clear();

        ServiceLocator.register(new ServiceLocator.Registrar<ServiceLocator.ServiceModule>() {
            @Override
            protected void registerServices() {
                register(First.class, first, null);
                log.add("registered First");
                register(Second.class, second, null);
                log.add("registered Second");
            }
        });

        assertEquals(Arrays.asList("registered First", "registered Second", "init First", "init Second"), log);
        assertSame(second, first.found);
    }

    @Test
    public void laterRegistrationOfSameKeyReplacesEarlier() {
        final Key earlier = new KeyImpl();
        final Key later = new KeyImpl();

        ServiceLocator.register(new ServiceLocator.Registrar<ServiceLocator.ServiceModule>() {
            @Override
            protected void registerServices() {
                register(Key.class, earlier, null);
            }
        });
        ServiceLocator.register(new ServiceLocator.Registrar<ServiceLocator.ServiceModule>() {
            @Override
            protected void registerServices() {
                register(Key.class, later, new Object());
            }
        });

        assertSame(later, ServiceLocator.get(Key.class));
    }
}
