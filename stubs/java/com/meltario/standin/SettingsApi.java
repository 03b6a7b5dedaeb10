/*
 * Part of the backend stand-in (see BackendServer): the settings rows' requests. "contentRequest"
 * records the app a user asks to have sponsored (shown back in the user's catalog as
 * requestedContents); "reset" with a signed-in user's token resets that user's balance, and with
 * a phone number under "token" sends a new sign-in code (the sign-in's resend).
 */
package com.meltario.standin;

import com.meltario.standin.BackendServer.Call;
import com.meltario.standin.BackendServer.Reply;
import com.meltario.standin.BackendServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SettingsApi {

    private final BackendServer server;
    /** Each user's app requests, oldest first. */
    private final Map<User, List<JSONObject>> requests = new HashMap<User, List<JSONObject>>();

    private SettingsApi(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        SettingsApi api = new SettingsApi(server);
        server.api("contentRequest", api::contentRequest);
        server.api("reset", api::reset);
        server.catalogParts.add(api::addRequests);
    }

    private Reply contentRequest(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        String name = call.json.optString("contentName").trim();
        if (name.isEmpty()) {
            return BackendServer.error(400, "The name of the app is required", 0);
        }
        JSONObject request = new JSONObject()
                .put("name", name)
                .put("requestedOn", BackendServer.isoTime().format(new Date()));
        if (call.json.has("contentUrl")) {
            request.put("url", call.json.getString("contentUrl"));
        }
        List<JSONObject> list = requests.get(user);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            requests.put(user, list);
        }
        list.add(request);
        return BackendServer.ok(new JSONObject().put("message", "Your request for " + name + " was received"));
    }

    private Reply reset(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return server.resendCode(call);
        }
        user.balance = 0;
        return BackendServer.ok(new JSONObject().put("balance", String.valueOf(user.balance)));
    }

    private void addRequests(User user, JSONObject catalog) throws JSONException {
        List<JSONObject> list = requests.get(user);
        if (list == null) {
            return;
        }
        JSONArray requested = catalog.optJSONArray("requestedContents");
        if (requested == null) {
            requested = new JSONArray();
            catalog.put("requestedContents", requested);
        }
        for (JSONObject request : list) {
            requested.put(request);
        }
    }
}
