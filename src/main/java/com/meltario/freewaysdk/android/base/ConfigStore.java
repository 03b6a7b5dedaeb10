package com.meltario.freewaysdk.android.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.core.lib.service.ServiceLocator;

/**
 * Persistent SDK settings in a private SharedPreferences file. Every value is stored as text, so
 * a key written as one type (for example PREVIOUS_OPERATOR_ID as "-100" or as an int) can be read
 * as another. Absent values read as null (String), -1 (int, the "nothing stored" marker), false
 * (boolean) and 0 (long); writing null removes the key.
 */
public class ConfigStore implements ServiceLocator.ServiceModule {

    private static final String PREFS_NAME = "freewaysdk_config";

    public enum ConfigKey {
        AUTH_TOKEN,
        USER_ID,
        GENERATED_USER_ID,
        DEVELOPER_KEY,
        SPONSORED_ID,
        SANDBOX_PROXY,
        PRODUCTION_PROXY,
        ENVIRONMENT_MODE,
        PREVIOUS_VERIFIER,
        API_SERVER_ENDPOINT,
        API_ENDPOINT_IP,
        ATT_PROXY_IP,
        PREVIOUS_CSP_DOMAIN,
        PREVIOUS_CSP_PROXY_ENDPOINT_IP,
        VERIFIER_TIMER,
        SIM_MCC,
        SIM_MNC,
        OPERATOR_MCC,
        OPERATOR_MNC,
        PREVIOUS_OPERATOR_ID,
        COLLECT_NON_SPONSORED_STATS,
        PREVIOUS_OPERATOR_ROMAING_STATE,
        ADD_VIA_HEADER,
        LAST_DNS
    }

    private final SharedPreferences prefs;

    public ConfigStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void initialize() {
    }

    public String getString(ConfigKey key) {
        return prefs.getString(key.name(), null);
    }

    public int getInt(ConfigKey key) {
        String value = getString(key);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public long getLong(ConfigKey key) {
        String value = getString(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(ConfigKey key) {
        return Boolean.parseBoolean(getString(key));
    }

    public void set(ConfigKey key, String value) {
        putString(key, value);
    }

    public void set(ConfigKey key, int value) {
        putString(key, Integer.toString(value));
    }

    public void set(ConfigKey key, boolean value) {
        putString(key, Boolean.toString(value));
    }

    public void putString(ConfigKey key, String value) {
        if (value == null) {
            prefs.edit().remove(key.name()).apply();
        } else {
            prefs.edit().putString(key.name(), value).apply();
        }
    }

    public void putInt(ConfigKey key, int value) {
        putString(key, Integer.toString(value));
    }

    public void putLong(ConfigKey key, long value) {
        putString(key, Long.toString(value));
    }

    /** Removes every stored value. */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
