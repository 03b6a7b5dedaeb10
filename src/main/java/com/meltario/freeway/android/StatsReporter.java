package com.meltario.freeway.android;

import com.core.lib.service.ServiceLocator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the ids of the claims still waiting for an outcome: claimed rewards (isReward true) and
 * requested top-ups (isReward false). The catalog replaces each set with the server's pending
 * lists; a claim or a top-up made in the app adds its id at once, before the next catalog. An id
 * of 0 or less means "no id" and is not kept.
 */
public class StatsReporter implements ServiceLocator.ServiceModule {

    private final Set<Long> pendingRewardIds = new LinkedHashSet<Long>();
    private final Set<Long> pendingTopupIds = new LinkedHashSet<Long>();

    public StatsReporter() {
    }

    @Override
    public void initialize() {
    }

    /** Replaces the pending reward ids (rewards true) or top-up ids (rewards false). */
    public synchronized void setPendingIds(boolean rewards, List<Integer> ids) {
        Set<Long> target = rewards ? pendingRewardIds : pendingTopupIds;
        target.clear();
        if (ids != null) {
            for (Integer id : ids) {
                if (id != null && id > 0) {
                    target.add(id.longValue());
                }
            }
        }
    }

    /** Records a claim just made in the app: a reward (isReward true) or a top-up. */
    public synchronized void record(boolean isReward, long id) {
        if (id > 0) {
            (isReward ? pendingRewardIds : pendingTopupIds).add(id);
        }
    }

    /** Records the id that a top-up request returned (isReward is false for a top-up). */
    public void reportTopUpResult(boolean isReward, int topupId) {
        record(isReward, topupId);
    }
}
