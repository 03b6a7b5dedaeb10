/*
 * Fans an EligibilityStatus out to EligibilityListener observers by calling each one's
 * onEligibilityChanged, keeping the owning FreewaySDKManager in owner.
 */
package com.meltario.freeway.android;

import com.meltario.freewaysdk.android.EligibilityListener;
import com.meltario.freewaysdk.android.EligibilityStatus;

class StatusNotifier extends ObserverList<EligibilityListener, EligibilityStatus> {
	@Override
	public void dispatch(EligibilityListener observer, EligibilityStatus arg) {
		observer.onEligibilityChanged(arg);
	}

	final FreewaySDKManager owner;
	StatusNotifier(final FreewaySDKManager owner)
	{
		this.owner = owner;
	}
}
