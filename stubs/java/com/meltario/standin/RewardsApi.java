/*
 * Part of the backend stand-in (see BackendServer): reward status and the offers' conversion URLs.
 * Each reward a user claims is kept with that user: pending until the advertiser's conversion URL
 * (handed out in the catalog's pendingRewards) is called, then completed with its reward credited
 * to the user's balance. The conversion URL stands for the advertiser's tracking server; it is
 * served by this same server, on its own loopback address.
 */
package com.meltario.standin;

import com.meltario.standin.BackendServer.Call;
import com.meltario.standin.BackendServer.Reply;
import com.meltario.standin.BackendServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class RewardsApi {

    /** Where the conversion URLs point (the query names the claim). */
    static final String CONVERSION_PATH = "/offers/conversion";

    private static final Map<BackendServer, RewardsApi> BY_SERVER =
            Collections.synchronizedMap(new WeakHashMap<BackendServer, RewardsApi>());

    /** One claimed reward of one user. */
    static final class RewardClaim {
        final int rewardId;
        final int claimId;
        final String claimedOn;
        final String conversionKey = UUID.randomUUID().toString();
        String rewardedOn;

        RewardClaim(int rewardId, int claimId, String claimedOn) {
            this.rewardId = rewardId;
            this.claimId = claimId;
            this.claimedOn = claimedOn;
        }

        boolean isCompleted() {
            return rewardedOn != null;
        }
    }

    private final BackendServer server;
    /** Each user's claims by reward id. */
    private final Map<User, Map<Integer, RewardClaim>> claims = new HashMap<User, Map<Integer, RewardClaim>>();
    private int nextClaimId = 1;

    private RewardsApi(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        RewardsApi api = new RewardsApi(server);
        BY_SERVER.put(server, api);
        server.api("getRewardStatus", api::rewardStatus);
        server.path(CONVERSION_PATH, api::conversion);
        server.catalogParts.add(api::addTo);
    }

    /**
     * Records that user claimed the catalog's reward rewardId (a claim already made is kept) and
     * returns the claim as the catalog lists it: claimId, claimedOn and, while pending, its
     * conversionUrl. Null when the catalog has no such reward.
     */
    public static JSONObject claim(BackendServer server, User user, int rewardId) throws JSONException {
        RewardsApi api = BY_SERVER.get(server);
        synchronized (server) {
            if (api.findReward(rewardId) == null) {
                return null;
            }
            Map<Integer, RewardClaim> mine = api.claimsOf(user);
            RewardClaim claim = mine.get(rewardId);
            if (claim == null) {
                claim = new RewardClaim(rewardId, api.nextClaimId++, BackendServer.isoTime().format(new Date()));
                mine.put(rewardId, claim);
            }
            return api.describe(claim);
        }
    }

    private Map<Integer, RewardClaim> claimsOf(User user) {
        Map<Integer, RewardClaim> mine = claims.get(user);
        if (mine == null) {
            mine = new LinkedHashMap<Integer, RewardClaim>();
            claims.put(user, mine);
        }
        return mine;
    }

    private JSONObject findReward(int rewardId) throws JSONException {
        JSONArray rewards = server.data.getJSONObject("catalog").optJSONArray("rewards");
        for (int i = 0; rewards != null && i < rewards.length(); i++) {
            if (rewards.getJSONObject(i).optInt("") == rewardId) {
                return rewards.getJSONObject(i);
            }
        }
        return null;
    }

    /** The claim as the catalog and getRewardStatus list it (id under ""). */
    private JSONObject describe(RewardClaim claim) throws JSONException {
        JSONObject item = new JSONObject()
                .put("", claim.rewardId)
                .put("claimId", claim.claimId)
                .put("claimedOn", claim.claimedOn);
        if (claim.isCompleted()) {
            item.put("rewardedOn", claim.rewardedOn);
        } else {
            item.put("conversionUrl", "http://" + server.getEndpoint() + CONVERSION_PATH + "?claim=" + claim.conversionKey);
        }
        return item;
    }

    /** The user's claims in the catalog: pendingRewards and completedRewards. */
    private void addTo(User user, JSONObject catalog) throws JSONException {
        JSONArray pending = new JSONArray();
        JSONArray completed = new JSONArray();
        for (RewardClaim claim : claimsOf(user).values()) {
            (claim.isCompleted() ? completed : pending).put(describe(claim));
        }
        catalog.put("pendingRewards", pending);
        catalog.put("completedRewards", completed);
    }

    /** getRewardStatus?ids=1,2: the state of those of the user's claims, and the balance. */
    private Reply rewardStatus(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        String ids = call.params.get("ids");
        if (ids == null || ids.isEmpty()) {
            return BackendServer.error(400, "No reward ids", 0);
        }
        JSONArray pending = new JSONArray();
        JSONArray completed = new JSONArray();
        Map<Integer, RewardClaim> mine = claimsOf(user);
        for (String id : ids.split(",")) {
            RewardClaim claim;
            try {
                claim = mine.get(Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                return BackendServer.error(400, "Malformed reward id " + id, 0);
            }
            if (claim != null) {
                (claim.isCompleted() ? completed : pending).put(describe(claim));
            }
        }
        return BackendServer.ok(new JSONObject()
                .put("pendingRewards", pending)
                .put("completedRewards", completed)
                .put("balance", String.valueOf(user.balance)));
    }

    /**
     * The advertiser's conversion call: the claim in the query is completed and its reward
     * credited to the user, once; a repeated call changes nothing.
     */
    private Reply conversion(Call call) throws JSONException {
        String key = call.params.get("claim");
        for (Map.Entry<User, Map<Integer, RewardClaim>> entry : claims.entrySet()) {
            for (RewardClaim claim : entry.getValue().values()) {
                if (claim.conversionKey.equals(key)) {
                    if (!claim.isCompleted()) {
                        claim.rewardedOn = BackendServer.isoTime().format(new Date());
                        entry.getKey().balance += findReward(claim.rewardId).optDouble("reward", 0);
                    }
                    return BackendServer.ok(new JSONObject().put("status", "completed"));
                }
            }
        }
        return BackendServer.error(404, "Unknown conversion", 0);
    }
}
