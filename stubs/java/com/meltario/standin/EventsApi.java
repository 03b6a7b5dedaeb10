/*
 * Part of the backend stand-in (see BackendServer): the event log the app uploads to.
 */
package com.meltario.standin;

import com.meltario.standin.BackendServer.Call;
import com.meltario.standin.BackendServer.Reply;
import com.meltario.standin.BackendServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventsApi {

    private final BackendServer server;

    private EventsApi(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        EventsApi api = new EventsApi(server);
        server.api("logEvent", api::logEvent);
    }

    /** Keeps the events of a signed-in user with that user. */
    private Reply logEvent(Call call) throws JSONException {
        JSONArray events = call.json.optJSONArray("events");
        if (events == null) {
            return BackendServer.error(400, "No events", 0);
        }
        User user = server.authorised(call);
        for (int i = 0; i < events.length(); i++) {
            if (user != null) {
                user.events.add(events.getJSONObject(i));
            }
        }
        return BackendServer.ok(new JSONObject().put("received", events.length()));
    }
}
