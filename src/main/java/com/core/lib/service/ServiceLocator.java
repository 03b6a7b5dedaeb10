package com.core.lib.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of services keyed by class. A {@link Registrar} registers a group of
 * services; once all of them are in the registry, each one's {@link ServiceModule#initialize()}
 * runs in registration order, so a service can look up any other service of its group there.
 */
public final class ServiceLocator {

    /** A registered service. initialize() runs after its registrar has registered everything. */
    public interface ServiceModule {
        void initialize();
    }

    /** Registers a group of services from {@link #registerServices()}. */
    public abstract static class Registrar<T extends ServiceModule> {

        private List<ServiceModule> registered;

        protected abstract void registerServices();

        /**
         * Maps key to service, replacing any earlier service under the same key. The config object
         * belongs to the registration; the locator does not read it.
         */
        protected final <S extends T> void register(Class<? super S> key, S service, Object config) {
            services.put(key, service);
            if (registered != null) {
                registered.add(service);
            }
        }
    }

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    private ServiceLocator() {
    }

    public static void register(Registrar<?> registrar) {
        List<ServiceModule> added = new ArrayList<ServiceModule>();
        registrar.registered = added;
        try {
            registrar.registerServices();
        } finally {
            registrar.registered = null;
        }
        for (ServiceModule service : added) {
            service.initialize();
        }
    }

    /** The service registered under key, or null when there is none. */
    public static <T> T get(Class<T> key) {
        return key.cast(services.get(key));
    }
}
