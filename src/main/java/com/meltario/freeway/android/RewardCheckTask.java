/*
 * Runs one reward check on its own thread, either for the given package or for whatever package is
 * in the foreground. The tracker first closes out the previous package's reward, then updates the
 * current one. The task then records this package as the last one seen.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import org.json.JSONObject;

class RewardCheckTask extends Thread {

	final RewardCompletionTracker tracker;
	final String packageName;
	final boolean useForeground;

	RewardCheckTask(RewardCompletionTracker tracker, String packageName,
			boolean useForeground) {
		super();
		this.tracker = tracker;
		this.packageName = packageName;
		this.useForeground = useForeground;
	}

	@Override
	public void run() {
		String packageName = this.packageName;
		if (useForeground) {
			packageName = Utils.getForegroundPackageName(tracker.context);
		}

		// An empty foreground package skips the whole check and leaves lastPackageName unchanged.
		if (!TextUtils.isEmpty(packageName)) {
			String rewardKey = tracker.buildRewardKey(packageName);
			if (!TextUtils.isEmpty(rewardKey)) {
				JSONObject rewardObj = tracker.rewards.optJSONObject(rewardKey);
				boolean switchedPackage = tracker
						.handlePackageSwitch(packageName);

				if (rewardObj != null) {
					tracker.processReward(rewardObj, switchedPackage);
				} else {
					// This package has no reward, so the time counter restarts fresh instead of
					// counting time spent here.
					tracker.lastTrafficCheckTime = 0;
				}
			}

			// Set even when no reward key could be built, so the next run compares against this
			// package.
			tracker.lastPackageName = packageName;
		}

	}

}
