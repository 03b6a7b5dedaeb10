/*
 * Holds a topup catalog parsed from a JSON config: the operator list, and the allowed amounts per
 * topup key and per operator within each topup. One shared instance is created lazily by
 * getInstance. loadConfig must run before the getters return data; until then they return empty
 * lists, or null from findOperatorId. Amount lists are capped by the maximum topup that
 * AppSettings holds at each load. Getters hand out new lists, so callers cannot change the stored
 * ones.
 */
package com.meltario.freeway.android.catalog;

import android.text.TextUtils;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupConfig {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static TopupConfig instance = null;

    private List<Operator> operators = null;
    /**
     * Maps a topup key to the sorted union of all its operators' amounts. Key "-1" holds the list
     * when the config has no "topups" array.
     */
    private Map<String, List<Integer>> denominationsByTopup = null;
    /**
     * Maps a topup key to a map from operator key to that operator's amounts, kept in parse order.
     */
    private Map<String, Map<String, List<Integer>>> denominationsByOperator = null;
    /**
     * -1 means no limit. Both values are overwritten from AppSettings at the start of each
     * loadConfig.
     */
    private int minTopup = -1;
    private int maxTopup = -1;

    private AppSettings settings = ServiceLocator.get(AppSettings.class);
    private boolean loaded = false;

    public static TopupConfig getInstance() {
        if (instance == null) {
            instance = new TopupConfig();
        }
        return instance;
    }

    /**
     * Limits are read even when config is null, but then the earlier maps and the loaded flag stay
     * as they were. A non-null config replaces both denomination maps. The operators list is
     * replaced only when the config has an "operators" key; otherwise the list from an earlier
     * load remains.
     */
    public void loadConfig(final JSONObject config) throws JSONException {
        loadLimits();
        if (config != null) {
            denominationsByTopup = new HashMap<String, List<Integer>>();
            denominationsByOperator = new HashMap<String, Map<String, List<Integer>>>();

            if (config.has("operators")) {
                JSONArray operatorRanges = config.optJSONArray("operators");
                operators = new ArrayList<Operator>();
                for (int j = 0; j < operatorRanges.length(); j++) {
                    JSONObject ranges = operatorRanges.optJSONObject(j);
                    operators.add(new Operator(ranges));
                }
            }

            if (config.has("topups")) {
                JSONArray topups = config.optJSONArray("topups");
                for (int i = 0; i < topups.length(); ++i) {
                    JSONObject topup = topups.optJSONObject(i);
                    // Each topup entry is an object keyed by its topup key. Only the first key its
                    // iterator returns is used, and entries whose value is not an object are
                    // skipped.
                    String topupKey = topup.keys().next();
                    JSONObject topupSpecs = topup.optJSONObject(topupKey);
                    if (topupSpecs != null) {
                        Map<String, List<Integer>> topupSpecificDenomination = new HashMap<String, List<Integer>>();
                        List<Integer> topupDenomination = new ArrayList<Integer>();
                        Iterator<String> operatorsKeys = topupSpecs.keys();
                        while (operatorsKeys.hasNext()) {
                            String operatorKey = operatorsKeys.next();
                            // Each key inside the topup names an operator whose object holds its
                            // own "denominations" or "ranges".
                            List<Integer> operatorDenomination = parseDenominations(topupSpecs.optJSONObject(operatorKey));
                            topupDenomination.addAll(operatorDenomination);
                            topupSpecificDenomination.put(operatorKey, operatorDenomination);
                        }
                        // Example: operators A [5,10] and B [3,10] give [3,5,10,10], since
                        // duplicates are kept.
                        Collections.sort(topupDenomination);
                        denominationsByTopup.put(topupKey, topupDenomination);
                        denominationsByOperator.put(topupKey, topupSpecificDenomination);
                    }
                }
            } else {
                // Without "topups", the whole config is one denomination spec with no per-operator
                // map.
                List<Integer> denominations = parseDenominations(config);
                denominationsByTopup.put("-1", denominations);
            }
            loaded = true;
        }
    }

    /**
     * Returns the first operator key, in HashMap iteration order, whose list for configKey
     * contains the amount. If two operators share an amount, which one is returned is not fixed.
     * Returns null when nothing matches, the key is unknown or no topups were loaded.
     */
    public String findOperatorId(String configKey, int denomination) {
        String operatorName = null;
        if (denominationsByOperator != null) {
            Map<String, List<Integer>> topupSpecificDenomination = denominationsByOperator.get(configKey);
            if (topupSpecificDenomination != null) {
                for (Map.Entry<String, List<Integer>> operatorSet : topupSpecificDenomination.entrySet()) {
                    if (operatorSet.getValue().contains(denomination)) {
                        operatorName = operatorSet.getKey();
                        break;
                    }
                }
            }
        }
        return operatorName;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public List<Operator> getOperators() {
        List<Operator> operatorList = new ArrayList<Operator>();
        if (operators != null) {
            operatorList.addAll(operators);
        }
        return operatorList;
    }

    /**
     * An empty or null key reads the "-1" list. An unknown key gives an empty list rather than
     * null.
     */
    public List<Integer> getDenominations(String configKey) {
        if (TextUtils.isEmpty(configKey)) {
            configKey = "-1";
        }
        List<Integer> modifiedList = new ArrayList<Integer>();
        if (denominationsByTopup != null && denominationsByTopup.get(configKey) != null) {
            modifiedList.addAll(denominationsByTopup.get(configKey));
        }
        return modifiedList;
    }

    /**
     * With a non-empty "ranges" array, each range picks amounts from "denominations" and appends
     * them, so overlapping ranges can add the same amount twice. Otherwise the plain
     * "denominations" list is taken up to maxTopup. A config with neither array yields an empty
     * list.
     */
    private List<Integer> parseDenominations(JSONObject config) {
        List<Integer> denominations = new ArrayList<Integer>();
        int minVal, maxVal, step, maxDenomination;
        JSONArray denominationsSet = config.optJSONArray("denominations");
        JSONArray ranges = config.optJSONArray("ranges");
        if (ranges != null && ranges.length() > 0) {
            for (int k = 0; k < ranges.length(); ++k) {
                JSONObject rangeObject = ranges.optJSONObject(k);
                minVal = rangeObject.optInt("min");
                // A max topup of -1 means no upper limit
                maxVal = rangeObject.optInt("max") > maxTopup ? maxTopup == -1 ? rangeObject.optInt("max") : maxTopup: rangeObject.optInt("max");
                // A missing or non-positive step becomes 1, so every entry is visited. Step 2
                // visits array indexes 0, 2 and 4, not amounts 2 apart.
                step = Math.max(1, rangeObject.optInt("step"));
                maxDenomination = denominationsSet.optInt(denominationsSet.length() - 1);
                for (int m = 0; m < denominationsSet.length(); m = m + step) {
                    int denomination = denominationsSet.optInt(m);
                    // The loop stops at the first visited amount above maxVal, so it relies on an
                    // ascending array, and a range whose min exceeds the last amount adds nothing.
                    // Example: [1,5,10,20] with min 5, max 10, step 1 skips 1, adds 5 and 10, then
                    // stops at 20.
                    if (minVal <= maxDenomination && denomination <= maxVal) {
                        if (denomination >= minVal && denomination <= maxVal) {
                            denominations.add(denomination);
                        }
                    } else {
                        break;
                    }
                }
            }
        } else if (denominationsSet != null && denominationsSet.length() > 0) {
            for (int i = 0; i < denominationsSet.length(); ++i) {
                int denomination = denominationsSet.optInt(i);
                // Values are taken in order until the first one above maxTopup; -1 means no upper limit.
                if (maxTopup == -1 || denomination <= maxTopup) {
                    denominations.add(denomination);
                } else {
                    break;
                }
            }
        }
        return denominations;
    }

    /**
     * Re-read on every load, so a changed stored maximum takes effect at the next loadConfig.
     */
    private void loadLimits() {
        minTopup = settings.getInt(AppSettings.ConfigKey.MIN_TOPUP, true);
        maxTopup = settings.getInt(AppSettings.ConfigKey.MAX_TOPUP, true);
    }

    /**
     * Id and name pair from one "operators" entry; optString reads absent fields as empty strings.
     */
    public static class Operator {
        private String operatorId = "";
        private String operatorName = "";

        public String getOperatorId() {
            return operatorId;
        }

        public String getOperatorName() {
            return operatorName;
        }

        public Operator() {
        }

        public Operator(JSONObject operatorObject) {
            this.operatorId = operatorObject.optString("id");
            this.operatorName = operatorObject.optString("name");
        }
    }
}
