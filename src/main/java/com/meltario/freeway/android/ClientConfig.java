package com.meltario.freeway.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.core.lib.app.ContextProvider;
import com.core.lib.service.ServiceLocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Remote configuration: the "clientConfig" object that the catalog and the registration responses
 * carry. Each known key found in an update is stored as text (arrays as their JSON text) in a
 * private preferences file, so the values survive a restart; keys missing from an update keep
 * their last value.
 */
public class ClientConfig implements ServiceLocator.ServiceModule {

    public enum ConfigKey {
        appPackagesForInvite,
        decimalSupport,
        referralEmailBody,
        referralEmailSubject,
        referralMsgId,
        referralOtherMessage,
        referredCredits,
        referringCredits,
        runningCounterRate,
        standardInviteUrl,
        vzCampaignId
    }

    private static final String FILE_NAME = "freeway_client_config";

    private final SharedPreferences store;

    /** Needs the application context (ContextProvider) to be set. */
    public ClientConfig() {
        store = ContextProvider.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void initialize() {
    }

    /** Stores every known key present in config; a null config changes nothing. */
    public void update(JSONObject config) {
        if (config == null) {
            return;
        }
        SharedPreferences.Editor editor = store.edit();
        for (ConfigKey key : ConfigKey.values()) {
            if (config.has(key.name())) {
                if (config.isNull(key.name())) {
                    editor.remove(key.name());
                } else {
                    editor.putString(key.name(), String.valueOf(config.opt(key.name())));
                }
            }
        }
        editor.commit();
    }

    /** The stored text of key, or null when the server never sent it. */
    public String getValue(ConfigKey key) {
        return store.getString(key.name(), null);
    }

    /** Same as {@link #getValue(ConfigKey)}. */
    public String get(ConfigKey key) {
        return getValue(key);
    }

    /** Same as {@link #getValue(ConfigKey)}. */
    public String getString(ConfigKey key) {
        return getValue(key);
    }

    /**
     * The value as a set of strings, in the sent order: a JSON array's elements, or else the
     * comma-separated parts of the text. Empty when the key was never sent.
     */
    public Set<String> getStringSet(ConfigKey key) {
        Set<String> values = new LinkedHashSet<String>();
        String text = getValue(key);
        if (TextUtils.isEmpty(text)) {
            return values;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) {
                    values.add(array.getString(i));
                }
            }
        } catch (JSONException notAnArray) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    values.add(part.trim());
                }
            }
        }
        return values;
    }

    /**
     * The share link to use when a share text cannot be built: the configured invite URL with its
     * placeholders (&lt;APP_NAME&gt;, &lt;INVITE_TYPE&gt;, &lt;MSG_ID&gt;) left empty.
     */
    public String getFallbackShareUrl() {
        String url = getValue(ConfigKey.standardInviteUrl);
        return url == null ? null : url.replaceAll("<[A-Z_]+>", "");
    }
}
