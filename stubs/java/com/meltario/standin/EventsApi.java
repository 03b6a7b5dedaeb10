/*
 * Part of the backend stand-in (see BackendServer): the event log the app uploads to. Each
 * signed-in user's uploads are kept as they came, one batch a request; events sent without a
 * known token are counted in the reply and not kept.
 */
package com.meltario.standin;

import com.meltario.standin.BackendServer.Call;
import com.meltario.standin.BackendServer.Reply;
import com.meltario.standin.BackendServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class EventsApi {

    private static final Map<BackendServer, EventsApi> APIS = new WeakHashMap<BackendServer, EventsApi>();

    private final BackendServer server;
    /** Each user's uploads, oldest first. */
    private final Map<User, List<JSONArray>> batches = new HashMap<User, List<JSONArray>>();

    private EventsApi(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        EventsApi api = new EventsApi(server);
        server.api("logEvent", api::logEvent);
        synchronized (APIS) {
            APIS.put(server, api);
        }
    }

    /** The batches of events that server has received from user, oldest first. */
    public static List<JSONArray> batches(BackendServer server, User user) {
        EventsApi api;
        synchronized (APIS) {
            api = APIS.get(server);
        }
        synchronized (server) {
            List<JSONArray> list = api.batches.get(user);
            return list == null ? new ArrayList<JSONArray>() : new ArrayList<JSONArray>(list);
        }
    }

    /** Keeps the events of a signed-in user with that user. */
    private Reply logEvent(Call call) throws JSONException {
        JSONArray events = call.json.optJSONArray("events");
        if (events == null) {
            return BackendServer.error(400, "No events", 0);
        }
        User user = server.authorised(call);
        if (user != null) {
            for (int i = 0; i < events.length(); i++) {
                user.events.add(events.getJSONObject(i));
            }
            List<JSONArray> list = batches.get(user);
            if (list == null) {
                list = new ArrayList<JSONArray>();
                batches.put(user, list);
            }
            list.add(events);
        }
        return BackendServer.ok(new JSONObject().put("received", events.length()));
    }
}
