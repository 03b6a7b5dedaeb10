/*
 * Receives the eligibility outcome for one SdkInitializer and finishes its startup. Both outcomes
 * mark the initializer as initialized, record the state in InitStateTracker, and post RELEASE so
 * the worker looper quits. Both also send an ErrorCode to the main thread through postResult. The
 * ineligible path also stops the EligibilityManager before releasing.
 */
package com.meltario.freewaysdk.android.api;

import com.meltario.freewaysdk.android.EligibilityManager;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.base.InitStateTracker;
import com.meltario.freewaysdk.android.base.SessionAction;

class EligibilityListener
implements EligibilityManager.InitCallback
{
	final SdkInitializer initializer;

	EligibilityListener(SdkInitializer sdkInitializer)
	{
		this.initializer = sdkInitializer;
	}

	@Override
	public void onEligible()
	{
		// After this flag is set, InitFuture.cancel posts nothing and returns its current
		// cancelled flag.
		this.initializer.initialized = true;
		InitStateTracker.setState(InitStateTracker.InitState.INITIALIZED);
		SdkInitializer owner = this.initializer;
		owner.handler.sendMessage(owner.handler.obtainMessage(SessionAction.RELEASE.ordinal()));
		// Success is still reported through postResult, as ErrorCode.NONE.
		this.initializer.postResult(ErrorCode.NONE);
	}

	@Override
	public void onIneligible(ErrorCode errorCode)
	{
		InitStateTracker.setState(InitStateTracker.InitState.UNIITIALIZED);
		this.initializer.initialized = true;
		this.initializer.eligibilityManager.stop(null);
		this.initializer.handler.sendMessage(this.initializer.handler.obtainMessage(SessionAction.RELEASE.ordinal()));
		this.initializer.postResult(errorCode);
	}
}
