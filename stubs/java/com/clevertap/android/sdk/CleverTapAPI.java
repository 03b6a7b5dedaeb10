// Stand-in for the CleverTap analytics SDK (com.clevertap.android.sdk.CleverTapAPI), which can't
// be had here. Nothing is uploaded: profile pushes are merged into a local map and event pushes
// are appended to a local list, both readable through getProfile() and getEvents().
package com.clevertap.android.sdk;

import android.content.Context;

import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CleverTapAPI {

    private static CleverTapAPI instance;

    private final Context appContext;
    private final Map<String, Object> profileValues = new LinkedHashMap<String, Object>();
    private final List<PushedEvent> events = new ArrayList<PushedEvent>();

    /** Pushes user profile properties. */
    public final ProfileHandler profile = new ProfileHandler();

    /** Pushes named events. */
    public final EventHandler event = new EventHandler();

    private CleverTapAPI(Context appContext) {
        this.appContext = appContext;
    }

    /** Returns the one instance for the application that context belongs to. */
    public static synchronized CleverTapAPI getInstance(Context context)
            throws CleverTapMetaDataNotFoundException, CleverTapPermissionsNotSatisfied {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new CleverTapAPI(appContext);
        }
        return instance;
    }

    /** A copy of the profile as merged from every push so far. */
    public synchronized Map<String, Object> getProfile() {
        return new LinkedHashMap<String, Object>(profileValues);
    }

    /** A copy of the events pushed so far, oldest first. */
    public synchronized List<PushedEvent> getEvents() {
        return new ArrayList<PushedEvent>(events);
    }

    public class ProfileHandler {

        /** Merges the given properties into the profile; a later value replaces an earlier one. */
        public void push(Map<String, Object> properties) {
            synchronized (CleverTapAPI.this) {
                profileValues.putAll(properties);
            }
        }

        /** Merges every key of the given JSON object into the profile. */
        public void push(JSONObject properties) {
            synchronized (CleverTapAPI.this) {
                Iterator<String> keys = properties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        profileValues.put(key, properties.get(key));
                    } catch (JSONException e) {
                        // keys() only returns keys that are present
                    }
                }
            }
        }
    }

    public class EventHandler {

        /** Records an event with a copy of its properties as they are at the time of the push. */
        public void push(String eventName, Map<String, Object> eventActions) {
            synchronized (CleverTapAPI.this) {
                events.add(new PushedEvent(eventName, eventActions));
            }
        }
    }

    /** One event push: its name and the properties it carried. */
    public static class PushedEvent {

        public final String name;
        public final Map<String, Object> properties;

        PushedEvent(String name, Map<String, Object> properties) {
            this.name = name;
            this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
        }
    }
}
