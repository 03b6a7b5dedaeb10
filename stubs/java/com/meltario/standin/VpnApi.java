/*
 * Part of the backend stand-in (see BackendServer): the VPN's usage stats, session state and
 * manifest check, under the freeway API path. Each user's sponsored bytes (per campaign, or per
 * content when the VPN knows no campaign), non-sponsored bytes, tunnel state and manifest check are
 * kept and answered from. The VPN sends its token as "token" (JSON body) or "accessToken" (form).
 */
package com.meltario.standin;

import com.meltario.standin.BackendServer.Call;
import com.meltario.standin.BackendServer.Reply;
import com.meltario.standin.BackendServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public final class VpnApi {

    /** What the server knows of one user's VPN. */
    private static final class VpnUser {
        /** Bytes down and up per "campaignId:<id>" or "contentId:<id>". */
        final Map<String, long[]> sponsored = new TreeMap<String, long[]>();
        long nonSponsoredBytes;
        boolean tunnelUp;
        int manifestChecks;
    }

    private static final Map<User, VpnUser> users = new WeakHashMap<User, VpnUser>();

    private final BackendServer server;

    private VpnApi(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        VpnApi api = new VpnApi(server);
        server.api("setUsageStats", api::usageStats);
        server.api("setSessionState", api::sessionState);
        server.api("verifyManifest", api::verifyManifest);
    }

    /** The sponsored bytes (down plus up) the VPN reported for a user's campaign. */
    public static synchronized long sponsoredBytes(User user, int campaignId) {
        VpnUser vpn = users.get(user);
        long[] bytes = vpn == null ? null : vpn.sponsored.get("campaignId:" + campaignId);
        return bytes == null ? 0 : bytes[0] + bytes[1];
    }

    /** Whether the user's tunnel is up as the VPN last reported it. */
    public static synchronized boolean tunnelUp(User user) {
        VpnUser vpn = users.get(user);
        return vpn != null && vpn.tunnelUp;
    }

    private static synchronized VpnUser vpnOf(User user) {
        VpnUser vpn = users.get(user);
        if (vpn == null) {
            vpn = new VpnUser();
            users.put(user, vpn);
        }
        return vpn;
    }

    private User caller(Call call) {
        if (call.token() == null && call.json.has("accessToken")) {
            call.params.put("token", call.json.optString("accessToken"));
        } else if (call.token() == null && call.params.containsKey("accessToken")) {
            call.params.put("token", call.params.get("accessToken"));
        }
        return server.authorised(call);
    }

    private Reply usageStats(Call call) throws JSONException {
        User user = caller(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        VpnUser vpn = vpnOf(user);
        JSONArray sponsored = call.json.optJSONArray("sponsoredUsage");
        synchronized (VpnApi.class) {
            for (int i = 0; sponsored != null && i < sponsored.length(); i++) {
                JSONObject record = sponsored.getJSONObject(i);
                String key = record.has("campaignId") ? "campaignId:" + record.getInt("campaignId")
                        : "contentId:" + record.optInt("contentId");
                long[] bytes = vpn.sponsored.get(key);
                if (bytes == null) {
                    bytes = new long[2];
                    vpn.sponsored.put(key, bytes);
                }
                bytes[0] += record.optLong("downlinkBytes");
                bytes[1] += record.optLong("uplinkBytes");
            }
            JSONObject nonSponsored = call.json.optJSONObject("nonSponsoredUsage");
            for (String network : new String[] {"wwan", "wlan"}) {
                JSONArray records = nonSponsored == null ? null : nonSponsored.optJSONArray(network);
                for (int i = 0; records != null && i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    vpn.nonSponsoredBytes += record.optLong("downlinkBytes") + record.optLong("uplinkBytes");
                }
            }
            JSONArray totals = new JSONArray();
            for (Map.Entry<String, long[]> entry : vpn.sponsored.entrySet()) {
                String[] id = entry.getKey().split(":");
                totals.put(new JSONObject().put(id[0], Integer.parseInt(id[1]))
                        .put("downlinkBytes", entry.getValue()[0]).put("uplinkBytes", entry.getValue()[1]));
            }
            return BackendServer.ok(new JSONObject().put("sponsoredUsage", totals)
                    .put("nonSponsoredBytes", vpn.nonSponsoredBytes));
        }
    }

    /** "state" is "true" when the tunnel came up, "false" when it went down. */
    private Reply sessionState(Call call) throws JSONException {
        User user = caller(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        String state = call.params.get("state");
        if (!"true".equals(state) && !"false".equals(state)) {
            return BackendServer.error(400, "The session state must be true or false", 0);
        }
        VpnUser vpn = vpnOf(user);
        synchronized (VpnApi.class) {
            vpn.tunnelUp = Boolean.parseBoolean(state);
            return BackendServer.ok(new JSONObject().put("state", vpn.tunnelUp));
        }
    }

    /**
     * The carrier checks a user's manifest once it is asked for: the first request starts the
     * check ("verifyManifest": ask again), later ones find it done ("isVerified").
     */
    private Reply verifyManifest(Call call) throws JSONException {
        User user = caller(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        VpnUser vpn = vpnOf(user);
        synchronized (VpnApi.class) {
            vpn.manifestChecks++;
            if (vpn.manifestChecks == 1) {
                return BackendServer.ok(new JSONObject().put("verifyManifest", true));
            }
            return BackendServer.ok(new JSONObject().put("isVerified", true));
        }
    }
}
