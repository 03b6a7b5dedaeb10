package com.meltario.vpn.api;

import com.core.lib.service.ServiceLocator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoint values registered with the ServiceLocator; connectVpn stores the custom endpoint here
 * and ServerClient falls back to it when ApiSettings holds none.
 */
public class EndpointConfig implements ServiceLocator.ServiceModule {

    public enum Key {
        CUSTOM_ENDPOINT
    }

    private final Map<Key, String> values = new ConcurrentHashMap<Key, String>();

    /**
     * A null value removes the key.
     */
    public void put(Key key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String get(Key key) {
        return values.get(key);
    }

    @Override
    public void initialize() {
    }
}
