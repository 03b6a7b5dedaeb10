/*
 * Runnable that SdkInitializer.postResult posts to the main thread. It logs the result, the
 * current time and the milliseconds since startTime. It then passes the ErrorCode to the
 * EligibilityCallback's onEligibilityError and logs again. That callback is used for every
 * outcome, including ErrorCode.NONE on success.
 */
package com.meltario.freewaysdk.android.api;

import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

class StatusReporter
implements Runnable
{
	final SdkInitializer initializer;
	final ErrorCode result;

	StatusReporter(SdkInitializer sdkInitializer, ErrorCode errorCode)
	{
		this.initializer = sdkInitializer;
		this.result = errorCode;
	}

	@Override
	public void run()
	{
		String log = String.format(StringUtils.decode(""), new Object[] { this.result });

		Logger.logDetail(SdkInitializer.sdkTag, "", "" + log);
		long now = System.currentTimeMillis();
		Logger.logDetail(SdkInitializer.logTag, "", " " + now);

		// Elapsed time is now minus the static start time; for example, a start at 1000 and a
		// report at 1750 logs 750.
		Logger.logDetail(SdkInitializer.logTag, "", " " + (now - SdkInitializer.startTime));
		this.initializer.sdk.onEligibilityError(this.result);

		log = String.format(StringUtils.decode(""), new Object[] { this.result });
		Logger.logDetail(SdkInitializer.sdkTag, "", "" + log);
	}
}
