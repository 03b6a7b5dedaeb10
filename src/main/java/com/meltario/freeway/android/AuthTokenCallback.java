/*
 * Handles tick messages for the country-eligibility timer. On each tick it reads the stored auth
 * token: if the token is present it fetches eligibility again, and if it is empty or missing it
 * stops the timer.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.meltario.freeway.android.AppSettings.ConfigKey;

class AuthTokenCallback implements Handler.Callback {
	final CountryEligibilityManager owner;
	AuthTokenCallback(final CountryEligibilityManager owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean handleMessage(Message item) {
		switch(item.what) {
			case TaskScheduler.MESSAGE_TICK:{
				final String token = owner.prefs.getString(ConfigKey.APP_AUTH_TOKEN, true);
				if (!TextUtils.isEmpty(token)) {
					owner.fetchEligibility();
				} else {
					owner.stopRefresh();
				}
				break;
			}
		}
		// Returning false lets the Handler still run its own handleMessage for this message.
		return false;
	}
}
