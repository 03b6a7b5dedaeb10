package com.meltario.freewaysdk.android.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.core.lib.service.ServiceLocator;

/**
 * Application-facing SDK configuration, kept in its own private SharedPreferences file.
 * {@link #has(Key)} tells whether a value is stored under the key.
 */
public class SdkConfig implements ServiceLocator.ServiceModule {

    private static final String PREFS_NAME = "freewaysdk_app_config";

    public enum Key {
        APP_OPERATOR_MODE
    }

    private final SharedPreferences prefs;

    public SdkConfig(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void initialize() {
    }

    public boolean has(Key key) {
        return prefs.contains(key.name());
    }

    public void put(Key key, String value) {
        prefs.edit().putString(key.name(), value).apply();
    }
}
