/*
 * Reacts to scheduler ticks for reward-status polling. It stops polling when there is no auth
 * token or no claimed id, and otherwise requests status for the claimed ids.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

class RewardStatusMessageHandler implements Handler.Callback {

	final RewardStatusManager manager;

	RewardStatusMessageHandler(RewardStatusManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case TaskScheduler.MESSAGE_TICK:
			String claimedIds = manager.rewardService.getClaimedIdsString();
			if (TextUtils.isEmpty(manager.settings.get(
					AppSettings.ConfigKey.APP_AUTH_TOKEN, true))
					|| TextUtils.isEmpty(claimedIds)) {
				manager.stopPolling();
				return false;
			}

			manager.fetchRewardStatus(claimedIds);
			break;
		}

		// Returning false lets the Handler's own handleMessage see the message as well.
		return false;
	}

}
