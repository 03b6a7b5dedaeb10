package com.meltario.freeway.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.core.lib.service.ServiceLocator;

/**
 * Small persistent key/value store on the application context, for values kept under keys built
 * at run time (TimestampTracker keeps one time per status number here).
 */
public class AppContextService implements ServiceLocator.ServiceModule {

    private static final String FILE_NAME = "freeway_app_context_store";

    private final SharedPreferences store;

    public AppContextService(Context context) {
        this.store = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void initialize() {
    }

    public void putLong(String key, long value) {
        store.edit().putLong(key, value).apply();
    }

    /** The stored value, or 0 when nothing is stored under key. */
    public long getLong(String key) {
        return store.getLong(key, 0L);
    }
}
