/*
 * Part of the backend stand-in (see BackendServer): the catalog of offers, from the data file,
 * with each user's own state added by the groups that keep it; this group keeps the user's
 * claimed offers, claimed rewards and favourite apps, and the profile sent with the metadata.
 */
package com.meltario.standin;

import com.meltario.standin.BackendServer.Call;
import com.meltario.standin.BackendServer.Reply;
import com.meltario.standin.BackendServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class CatalogApi {

    /** One user's part of the catalog. */
    private static final class UserCatalog {
        /** Claimed offers by campaign id, as the catalog lists them (RewardsApi keeps rewards). */
        final Map<Integer, JSONObject> claimedCampaigns = new LinkedHashMap<Integer, JSONObject>();
        final Set<Integer> favoriteContents = new LinkedHashSet<Integer>();
        /** The catalog last sent in full (without serverTime), and when it last changed. */
        String sent;
        long modified;
    }

    private final BackendServer server;
    private final Map<User, UserCatalog> users = new HashMap<User, UserCatalog>();
    private int lastClaimId;

    private CatalogApi(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        CatalogApi api = new CatalogApi(server);
        server.api("getContentCatalogue", api::catalogue);
        server.api("checkCountrySupport", api::countrySupport);
        server.api("setMetadata", api::setMetadata);
        server.api("claimCampaign", api::claimCampaign);
        server.api("claimReward", api::claimReward);
        server.api("setFavorite", api::setFavorite);
        server.catalogParts.add(api::addTo);
    }

    private UserCatalog state(User user) {
        return users.computeIfAbsent(user, key -> new UserCatalog());
    }

    /**
     * The user's catalog. Its modified time is when what this user gets last changed (the data
     * file's catalog plus every group's part for the user, the balance included), so a change of
     * the user's state is never hidden by If-Modified-Since: 304 only when nothing changed since
     * the catalog was last sent and the client's copy is not older than that.
     */
    private Reply catalogue(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        JSONObject catalog = new JSONObject(server.data.getJSONObject("catalog").toString());
        catalog.put("balance", String.valueOf(user.balance));
        for (BackendServer.CatalogPart part : server.catalogParts) {
            part.addTo(user, catalog);
        }
        UserCatalog state = state(user);
        String content = catalog.toString();
        String since = call.headers.get("if-modified-since");
        if (!content.equals(state.sent)) {
            state.sent = content;
            state.modified = System.currentTimeMillis() / 1000 * 1000;
        } else if (since != null) {
            try {
                if (state.modified <= BackendServer.httpTime().parse(since).getTime()) {
                    return new Reply(304, null);
                }
            } catch (ParseException e) {
                System.out.println("[backend] unreadable If-Modified-Since " + since);
            }
        }
        catalog.put("serverTime", BackendServer.isoTime().format(new Date()));
        return BackendServer.ok(catalog);
    }

    /** This group's part of a user's catalog: claimed offers and favourites. */
    private void addTo(User user, JSONObject catalog) throws JSONException {
        UserCatalog state = state(user);
        append(catalog, "claimedCampaigns", state.claimedCampaigns);
        JSONArray favorites = new JSONArray();
        for (int contentId : state.favoriteContents) {
            favorites.put(contentId);
        }
        catalog.put("favoriteContents", favorites);
    }

    private static void append(JSONObject catalog, String key, Map<Integer, JSONObject> claims) throws JSONException {
        JSONArray array = catalog.getJSONArray(key);
        for (JSONObject claim : claims.values()) {
            array.put(new JSONObject(claim.toString()));
        }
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
        if (call.json.has("profile")) {
            user.profile = call.json.getJSONObject("profile");
        }
        return BackendServer.ok(new JSONObject());
    }

    /** The entry of the data file's catalog list key with id, or null. */
    private JSONObject find(String key, int id) throws JSONException {
        JSONArray array = server.data.getJSONObject("catalog").optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getJSONObject(i).optInt("", -1) == id) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id == null ? "" : id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whether an offer's end time has passed ("null" or none: it never ends). */
    private static boolean ended(JSONObject campaign) {
        String end = campaign.optString("endTime", "null");
        try {
            return !end.isEmpty() && !end.equals("null") && BackendServer.isoTime().parse(end).getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    /** The user's claim of campaign id among claims, made now if there is none yet. */
    private JSONObject claim(Map<Integer, JSONObject> claims, int id) throws JSONException {
        JSONObject claim = claims.get(id);
        if (claim == null) {
            claim = new JSONObject().put("", id).put("claimId", ++lastClaimId)
                    .put("claimedOn", BackendServer.isoTime().format(new Date()));
            claims.put(id, claim);
        }
        return claim;
    }

    private static JSONObject claimReply(JSONObject claim, User user) throws JSONException {
        return new JSONObject().put("claimId", claim.getInt("claimId"))
                .put("claimedOn", claim.getString("claimedOn"))
                .put("balance", String.valueOf(user.balance));
    }

    /** Claims an offer (form: id): it becomes one of the user's claimed campaigns. */
    private Reply claimCampaign(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        int id = parseId(call.params.get("id"));
        JSONObject campaign = find("campaigns", id);
        if (campaign == null || ended(campaign)) {
            return BackendServer.error(410, "This offer is no longer available", 0);
        }
        return BackendServer.ok(claimReply(claim(state(user).claimedCampaigns, id), user));
    }

    /**
     * Claims a reward (JSON: id): RewardsApi keeps it as one of the user's pending rewards, completed
     * once its conversion URL is called. The answer carries the store page to install the app from.
     */
    private Reply claimReward(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        int id = parseId(call.json.optString("id"));
        JSONObject reward = find("rewards", id);
        JSONObject content = reward == null ? null : find("contents", reward.optInt("contentId"));
        if (content == null) {
            return BackendServer.error(410, "This reward is no longer available", 0);
        }
        JSONObject claim = RewardsApi.claim(server, user, id);
        return BackendServer.ok(claimReply(claim, user).put("conversionUrl", claim.opt("conversionUrl"))
                .put("rewardUrl", "https://play.google.com/store/apps/details?id=" + content.optString("packageName")));
    }

    /** Marks or unmarks an app as a favourite (form: contentId, favoriteStatus). */
    private Reply setFavorite(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        int contentId = parseId(call.params.get("contentId"));
        if (find("contents", contentId) == null) {
            return BackendServer.error(400, "Unknown app", 0);
        }
        if (Boolean.parseBoolean(call.params.get("favoriteStatus"))) {
            state(user).favoriteContents.add(contentId);
        } else {
            state(user).favoriteContents.remove(contentId);
        }
        return BackendServer.ok(new JSONObject());
    }
}
