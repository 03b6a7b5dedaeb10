/*
 * Part of the backend stand-in (see BackendServer): the catalog of offers, from the data file,
 * with each user's own state added by the groups that keep it.
 */
package com.meltario.standin;

import com.meltario.standin.BackendServer.Call;
import com.meltario.standin.BackendServer.Reply;
import com.meltario.standin.BackendServer.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

final class CatalogApi {

    private final BackendServer server;
    /** When the catalog last changed, to second precision as If-Modified-Since carries it. */
    private long modified = System.currentTimeMillis() / 1000 * 1000;

    private CatalogApi(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        CatalogApi api = new CatalogApi(server);
        server.api("getContentCatalogue", api::catalogue);
        server.api("checkCountrySupport", api::countrySupport);
        server.api("setMetadata", api::setMetadata);
    }

    private Reply catalogue(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        String since = call.headers.get("if-modified-since");
        if (since != null) {
            try {
                if (modified <= BackendServer.httpTime().parse(since).getTime()) {
                    return new Reply(304, null);
                }
            } catch (ParseException e) {
                System.out.println("[backend] unreadable If-Modified-Since " + since);
            }
        }
        JSONObject catalog = new JSONObject(server.data.getJSONObject("catalog").toString());
        catalog.put("serverTime", BackendServer.isoTime().format(new Date()));
        catalog.put("balance", String.valueOf(user.balance));
        for (BackendServer.CatalogPart part : server.catalogParts) {
            part.addTo(user, catalog);
        }
        return BackendServer.ok(catalog);
    }

    private Reply countrySupport(Call call) throws JSONException {
        if (server.authorised(call) == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        JSONObject catalog = server.data.getJSONObject("catalog");
        return BackendServer.ok(new JSONObject()
                .put("isCountrySupported", catalog.optBoolean("isCountrySupported", true))
                .put("isRewardEnabled", catalog.optBoolean("isRewardEnabled", true))
                .put("eligibilityLogicType", catalog.optJSONArray("eligibilityLogicType")));
    }

    private Reply setMetadata(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        user.metadata = call.json;
        return BackendServer.ok(new JSONObject());
    }
}
