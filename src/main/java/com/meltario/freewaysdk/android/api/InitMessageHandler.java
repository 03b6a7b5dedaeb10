/*
 * Runs on the initializer's HandlerThread. It turns message.what back into a SessionAction by
 * indexing the cached values array. START runs initialize with the posted StartParams. STOP stops
 * eligibility and queues RELEASE. RELEASE discards pending messages and quits the looper, which
 * ends the thread.
 */
package com.meltario.freewaysdk.android.api;

import android.os.Handler;
import android.os.Message;

import com.meltario.freewaysdk.android.base.SessionAction;

class InitMessageHandler
implements Handler.Callback
{
	final SdkInitializer initializer;

	InitMessageHandler(SdkInitializer sdkInitializer)
	{
		this.initializer = sdkInitializer;
	}

	@Override
	public boolean handleMessage(Message message)
	{
		boolean result = false;
		// message.what must be an ordinal of SessionAction; any other value throws
		// ArrayIndexOutOfBoundsException here.
		switch (SdkInitializer.actions[message.what])
		{
		default:
			break;
		case START:
			SdkInitializer.StartParams params = (SdkInitializer.StartParams)message.obj;
			this.initializer.initialize(params.devKey, params.userId, params.sponsoredId);
			break;
		case STOP:
			this.initializer.eligibilityManager.stop(null);
			this.initializer.handler.sendEmptyMessage(SessionAction.RELEASE.ordinal());
			break;
		case RELEASE:
			// Clearing the queue first drops any START or STOP still waiting, so nothing runs
			// after the quit.
			this.initializer.handler.removeCallbacksAndMessages(null);
			this.initializer.handler.getLooper().quit();
			break;
		}
		// Returning false means the Handler's own handleMessage is also called after this
		// callback.
		return result;
	}
}
