package com.meltario.freeway.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.core.lib.service.ServiceLocator;

/**
 * The app's one preferences store, keyed by {@link ConfigKey}. Every value is kept as text in a
 * private SharedPreferences file and converted on read, because several keys are written as one
 * type and read as another (a port stored as "8080" and read as an int, a balance stored as "12.5"
 * and read as an int, a count stored as an int and read as a long). Writing null removes the
 * value. An absent or unparsable value reads as the key's default: null for strings, the
 * constant's own default for the keys that have one, otherwise false / 0.
 *
 * The trailing boolean of every call is the write mode: true writes synchronously (commit), false
 * in the background (apply). Reads do not use it.
 */
public class AppSettings implements ServiceLocator.ServiceModule {

    /**
     * Keys of the store. A constant built with a default text reads as that text while nothing is
     * stored (e.g. "true" for flags that start on, "-1" for operator ids meaning "none").
     */
    public enum ConfigKey {
        ALL_TYPE_REWARDS,
        APPS_INSTALLATION_TIME,
        APP_ADD_VIA_HEADER,
        APP_AUTH_TOKEN,
        APP_CUSTOMER_ID,
        APP_USER_ID,
        APP_VERSION,
        ATLEAST_ONCE_DETECTED_WWAN("true"),
        ATT_OPERATOR_CODE("-1"),
        AUTO_CONNECT_VPN("true"),
        BALANCE,
        BLOCK_NON_SPONSORED_DATA,
        BRANCH_REDEEMED_CREDIT_HISTORY,
        BRANCH_REGISTER_EVENT_SENT,
        BRANCH_URLS,
        CHECK_BRANCH_CREDIT_TIME,
        COMPLETED_PIN_BASED_TOPUP_IDS,
        CONTENT_UPDATE_FREQUENCY,
        COUNTRY_CODE,
        COUNTRY_NAME,
        CSP_PROXY_END_POINT,
        CSP_PROXY_PORT,
        CURRENCY,
        CURRENT_ACTIVE_LOCALE,
        CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT,
        CURRENT_OFFER_DATA_JSON,
        CURRENT_SERVER_TIME,
        DATA_LIMIT_SELECTION,
        DATA_NOTIFICATION_HANDLED_CAMPAIGN_IDS_JSON,
        DATA_RATE,
        DEVICE_VERSION,
        DEVICE_WIDE_VPN,
        DEV_KEY,
        DRAWER_AREA_UNLOCKED("true"),
        EARNED_BYTES_UPLOAD_IN_PROCCESS,
        EARNED_COUNTER_BALANCE_IN_BYTES,
        ELIGIBILITY_LOGIC_TYPE_ARRAY,
        // On unless a build turns it off: the build-expiry check of BaseActivity stays in force.
        ENABLE_BUILD_EXPIRY("true"),
        ENABLE_DATA_LIMIT_NOTIFICATIONS,
        ENABLE_LOCATION_CATALOG,
        ENABLE_LOCATION_SETTINGS,
        FREEWAY_API_ENDPOINT,
        FREEWAY_INSTALLED_REFFEREL,
        IMMEDIATE_EVENTS,
        IS_APP_FORCE_ELIGIBLE("true"),
        IS_APP_IS_KILLED,
        IS_CAMPIGN_AVAILABLE_AFTER_NOT_CONSIDER_OPERATOR,
        IS_CAMPIGN_AVAILABLE_FOR_OPERATOR,
        IS_COUNTRY_SUPPORTED("true"),
        IS_DEVICE_LOCALE_ACTIVE("true"),
        IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE("true"),
        IS_FIRST_RUN("true"),
        IS_FIRST_TIME_ON_HOME_SCREEN("true"),
        IS_FORCE_UPGRADE_AVAILABLE,
        IS_KEEP_ME_LOGIN_CHECKED,
        IS_NEEDED_TO_WRITE_CATALOG_RESPONSE("true"),
        IS_NEEDED_TO_WRITE_DEBUG_STATS_FILE,
        IS_PER_APP_META_DATA("true"),
        IS_PRODUCTION,
        IS_RESET_DONE,
        IS_REWARD_ENABLED("true"),
        IS_SANDBOX_KEY,
        IS_TRIAL_USER,
        KEEP_BRANCH_HISTORY_TIME,
        LAST_CATALOG_UPDATE_TIME,
        LAST_CLEAR_CACHE_TIME,
        LAST_NOTIFICATION_SHOWN_TIME,
        LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION,
        MAX_REWARD_COUNT,
        MAX_TOPUP("-1"),
        MELTARIO_REWARD_ID_TO_CONVERSION_URL_JSON,
        MESSAGE_FOR_NEW_REGISTERED_USER_BONUS,
        MESSAGE_ID_FOR_BRANCH_URL,
        MESSAGE_ID_FOR_SHORTENED_URL,
        MIN_TOPUP,
        NEW_OFFER_DATA_JSON,
        NOTIFY_ON_WIFI,
        OPERATOR_ID_FOR_DENOMINATION,
        OPERATOR_ID_TO_CONTROL_CATALOG("-1"),
        PENDING_BRANCH_CREDIT_TO_REDEEM,
        PENDING_TOPUP_AMOUNT,
        PENDING_TOPUP_ID,
        PENDING_TOPUP_ID_FOR_EVENT,
        PHONE_NUMBER,
        PIN_BASED_TOPUP_INSTRUCTION,
        RECENT_OPERATOR_ID("-1"),
        SANDBOX_KEY,
        SDK_END_POINT,
        SETTING_AREA_UNLOCKED,
        SHORTENED_URLS,
        SHOULD_CONSIDER_OPERATOR_ID,
        SHOW_ALL_REWARDS,
        SHOW_INTRO,
        SHOW_NOTIFICATION_FOR_NEW_OFFER,
        SHOW_TURN_ACTIVE_OFFER_MSG("true"),
        SILENT_LOGOUT_ERROR_CODE("-1"),
        SIMULATE_NETWORK,
        SIMULATE_NETWORK_NAME,
        TIMER_BASED_EVENTS,
        TOPUP_PIN_CODE,
        TOPUP_STATUS_STRING,
        USED_CONTENT_ID_LIST,
        USER_PROFILE,
        URL_SHORTENER_END_POINT,
        USE_ATT,
        USE_HTTPS,
        USE_VERIZON,
        VERIZON_CSP_PROXY_END_POINT,
        VERIZON_CSP_PROXY_PORT,
        VERIZON_OPERATOR_CODE("-1"),
        WAS_REWARD_ONLY_ENABLED,
        WIFI_BASED_EVENTS;

        final String defaultValue;

        ConfigKey() {
            this(null);
        }

        ConfigKey(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private static final String FILE_NAME = "freeway_app_settings";

    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void initialize() {
    }

    // ----- reads -----

    /** The stored text, or the key's default text (null for most keys). */
    public String getString(ConfigKey key, boolean sync) {
        return preferences.getString(key.name(), key.defaultValue);
    }

    /** Same as {@link #getString(ConfigKey, boolean)}. */
    public String get(ConfigKey key, boolean sync) {
        return getString(key, sync);
    }

    public boolean getBoolean(ConfigKey key, boolean sync) {
        String value = getString(key, sync);
        return value != null && Boolean.parseBoolean(value.trim());
    }

    public boolean getBoolean(ConfigKey key) {
        return getBoolean(key, true);
    }

    public int getInt(ConfigKey key, boolean sync) {
        return (int) toLong(getString(key, sync));
    }

    public int getIntValue(ConfigKey key) {
        return getInt(key, true);
    }

    public long getLong(ConfigKey key, boolean sync) {
        return toLong(getString(key, sync));
    }

    /**
     * Reads an int stored under a key built at run time (not a ConfigKey); defaultValue is the
     * text used when nothing is stored.
     */
    public int getIntForKey(String key, String defaultValue, boolean sync) {
        return (int) toLong(preferences.getString(key, defaultValue));
    }

    // ----- writes -----

    /** Stores String.valueOf(value); null removes the key. */
    public void put(ConfigKey key, Object value, boolean sync) {
        write(key.name(), value == null ? null : String.valueOf(value), sync);
    }

    public void putString(ConfigKey key, String value, boolean sync) {
        put(key, value, sync);
    }

    public void putBoolean(ConfigKey key, boolean value, boolean sync) {
        put(key, value, sync);
    }

    public void putInt(ConfigKey key, int value, boolean sync) {
        put(key, value, sync);
    }

    public void putLong(ConfigKey key, long value, boolean sync) {
        put(key, value, sync);
    }

    public void putIntForKey(String key, int value, boolean sync) {
        write(key, String.valueOf(value), sync);
    }

    /** Same as {@link #put(ConfigKey, Object, boolean)}. */
    public void set(ConfigKey key, Object value, boolean sync) {
        put(key, value, sync);
    }

    /** Same as {@link #put(ConfigKey, Object, boolean)}. */
    public void setValue(ConfigKey key, Object value, boolean sync) {
        put(key, value, sync);
    }

    public void setString(ConfigKey key, String value, boolean sync) {
        put(key, value, sync);
    }

    public void setBoolean(ConfigKey key, boolean value, boolean sync) {
        put(key, value, sync);
    }

    public void setInt(ConfigKey key, int value, boolean sync) {
        put(key, value, sync);
    }

    public void setLong(ConfigKey key, long value, boolean sync) {
        put(key, value, sync);
    }

    private void write(String key, String value, boolean sync) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        if (sync) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Whole numbers parse directly; decimal text ("12.5") is truncated toward zero; null, empty or
     * other text gives 0.
     */
    private static long toLong(String value) {
        if (value == null) {
            return 0;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException notWhole) {
            try {
                return (long) Double.parseDouble(text);
            } catch (NumberFormatException notNumber) {
                return 0;
            }
        }
    }
}
