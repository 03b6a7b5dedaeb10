/*
 * Part of the backend stand-in (see BackendServer): mobile credit top-ups and their denominations.
 * The operators and their amounts come from the "topup" key of the data file; a top-up debits the
 * user's balance and stays pending until its status has been asked once, then completes.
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

final class TopupApi {

    /** One top-up a user asked for. */
    private static final class Topup {
        final int id;
        final int amount;
        final long redeemedAt;
        final String redeemedOn;
        String completedOn;
        boolean polled;

        Topup(int id, int amount, Date now) {
            this.id = id;
            this.amount = amount;
            this.redeemedAt = now.getTime();
            this.redeemedOn = BackendServer.isoTime().format(now);
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject()
                    .put("", id)
                    .put("claimId", id)
                    .put("claimedOn", redeemedOn)
                    .put("amount", amount)
                    .put("redeemedOn", redeemedOn)
                    .put("status", completedOn == null ? "PENDING" : "COMPLETED");
            if (completedOn != null) {
                json.put("completedOn", completedOn);
            }
            return json;
        }
    }

    private static final long DAY_MS = 24L * 3600L * 1000L;

    private final BackendServer server;
    private final Map<User, List<Topup>> topups = new HashMap<User, List<Topup>>();
    private int nextId = 7001;

    private TopupApi(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        TopupApi api = new TopupApi(server);
        server.api("getTopupDenominations", api::denominations);
        server.api("topup", api::topup);
        server.api("getTopupStatus", api::status);
        server.catalogParts.add(api::addTo);
    }

    private List<Topup> topupsOf(User user) {
        List<Topup> list = topups.get(user);
        if (list == null) {
            list = new ArrayList<Topup>();
            topups.put(user, list);
        }
        return list;
    }

    private Reply denominations(Call call) throws JSONException {
        if (server.authorised(call) == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        return BackendServer.ok(new JSONObject(server.data.getJSONObject("topup").toString()));
    }

    /** The amounts the data file offers for this operator and type, or null for none. */
    private JSONArray amountsFor(String operatorId, String type) throws JSONException {
        JSONArray list = server.data.getJSONObject("topup").optJSONArray("topups");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject operator = list.optJSONObject(i).optJSONObject(operatorId);
            if (operator != null && operator.optJSONObject(type) != null) {
                return operator.optJSONObject(type).optJSONArray("denominations");
            }
        }
        return null;
    }

    private Reply topup(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        JSONArray amounts = amountsFor(call.json.optString("id"), call.json.optString("type"));
        int amount;
        try {
            amount = Integer.parseInt(call.json.optString("amount"));
        } catch (NumberFormatException e) {
            return BackendServer.error(400, "The amount is not valid", 0);
        }
        boolean offered = false;
        for (int i = 0; amounts != null && i < amounts.length(); i++) {
            offered |= amounts.getInt(i) == amount;
        }
        if (!offered) {
            return BackendServer.error(400, "This operator does not offer that amount", 0);
        }
        JSONObject catalog = server.data.getJSONObject("catalog");
        if (amount < catalog.optDouble("minTopup", 0)) {
            return BackendServer.error(400, "The amount is below the minimum top-up", 0);
        }
        Date now = new Date();
        int today = 0;
        for (Topup topup : topupsOf(user)) {
            if (topup.redeemedAt / DAY_MS == now.getTime() / DAY_MS) {
                today += topup.amount;
            }
        }
        if (today + amount > catalog.optDouble("maxTopup", Double.MAX_VALUE)) {
            return BackendServer.error(400, "The daily top-up limit has been reached", 0);
        }
        if (amount > user.balance) {
            return BackendServer.error(400, "Your balance is too low for this amount", 0);
        }
        user.balance -= amount;
        Topup topup = new Topup(nextId++, amount, now);
        topupsOf(user).add(topup);
        return BackendServer.ok(new JSONObject()
                .put("topupId", topup.id)
                .put("balance", String.valueOf(user.balance))
                .put("redeemedOn", topup.redeemedOn));
    }

    /** The status of the asked ids; a pending top-up completes once it has been asked about. */
    private Reply status(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        String ids = call.params.get("ids");
        JSONArray answer = new JSONArray();
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            for (Topup topup : topupsOf(user)) {
                if (String.valueOf(topup.id).equals(id.trim())) {
                    if (topup.completedOn == null && topup.polled) {
                        topup.completedOn = BackendServer.isoTime().format(new Date());
                    }
                    topup.polled = true;
                    answer.put(topup.toJson());
                }
            }
        }
        if (answer.length() == 0) {
            return BackendServer.error(404, "No such top-up", 0);
        }
        return BackendServer.ok(new JSONObject()
                .put("balance", String.valueOf(user.balance))
                .put("topups", answer));
    }

    private void addTo(User user, JSONObject catalog) throws JSONException {
        JSONArray pending = new JSONArray();
        JSONArray completed = new JSONArray();
        for (Topup topup : topupsOf(user)) {
            (topup.completedOn == null ? pending : completed).put(topup.toJson());
        }
        catalog.put("pendingTopups", pending);
        catalog.put("completedTopups", completed);
    }
}
