/*
 * Part of the backend stand-in (see BackendServer): referral credits and the URL shortener.
 * promoRewardConversionCallback adds an earning in bytes (referral credits, the running counter)
 * to the user's balance at the catalog's data rate (balance / dataRate = MB, as the app reads it).
 * The URL shortener stands for the outside shortener the app posts invite links to (its
 * URL_SHORTENER_END_POINT setting points it here): it keeps its own table of short URLs and
 * answers {"id": <short URL>}.
 */
package com.meltario.standin;

import com.meltario.standin.BackendServer.Call;
import com.meltario.standin.BackendServer.Reply;
import com.meltario.standin.BackendServer.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class ReferralApi {

    /** The shortener's request path; the app's setting holds http://<host:port> + this. */
    static final String SHORTENER_PATH = "/urlshortener/v1/url";
    private static final double BYTES_PER_MB = 1048576.0;

    private final BackendServer server;
    /** Long URL to short URL, so the same long URL always gets the same short one. */
    private final Map<String, String> shortUrls = new HashMap<String, String>();

    private ReferralApi(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        ReferralApi api = new ReferralApi(server);
        server.api("promoRewardConversionCallback", api::conversion);
        server.path(SHORTENER_PATH, api::shorten);
    }

    private Reply conversion(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        long earning;
        try {
            earning = Long.parseLong(call.params.get("earning"));
        } catch (NumberFormatException e) {
            return BackendServer.error(400, "The earning must be a byte count", 0);
        }
        if (call.params.get("adapter") == null || earning <= 0) {
            return BackendServer.error(400, "An adapter and a positive earning are required", 0);
        }
        double dataRate = Double.parseDouble(server.data.getJSONObject("catalog").optString("dataRate", "1"));
        user.balance += earning / BYTES_PER_MB * dataRate;
        return BackendServer.ok(new JSONObject().put("balance", String.valueOf(user.balance)));
    }

    private Reply shorten(Call call) throws JSONException {
        String longUrl = call.json.optString("longUrl");
        if (longUrl.isEmpty()) {
            return BackendServer.error(400, "longUrl is required", 0);
        }
        String shortUrl = shortUrls.get(longUrl);
        if (shortUrl == null) {
            shortUrl = "http://" + server.getEndpoint() + "/s/" + Integer.toString(shortUrls.size() + 1, 36);
            shortUrls.put(longUrl, shortUrl);
        }
        return BackendServer.ok(new JSONObject().put("id", shortUrl).put("longUrl", longUrl));
    }
}
