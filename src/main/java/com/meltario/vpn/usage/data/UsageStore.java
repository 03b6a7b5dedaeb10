package com.meltario.vpn.usage.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Internally used class to store data in shared preference. For time being it is used to store
 * usage data.
 * Updates are done by {@link UsageTracker}
 */
public class UsageStore {

    private final String PREF_NAME = "usageDataPref";

    private static UsageStore instance = null;

    private SharedPreferences prefs;
    private final Context context;

    private UsageStore(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context is kept for the life of the process, and later contexts are
     * ignored.
     */
    public static UsageStore getInstance(Context context) {
        synchronized(UsageStore.class) {
            if (instance == null) {
                synchronized(UsageStore.class) {
                    instance = new UsageStore(context);
                }
            }
        }
        return instance;
    }

    public long getLong(String key) {
        // A missing key reads as 0.
        return prefs.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        // commit writes before returning, so each put blocks the calling thread until the write
        // finishes.
        editor.commit();
    }

    /**
     * Removes every key in the usageDataPref file.
     */
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
