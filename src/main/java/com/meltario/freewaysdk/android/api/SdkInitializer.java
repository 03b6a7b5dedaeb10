/*
 * Drives SDK startup on a dedicated HandlerThread. start wraps the keys in StartParams and posts
 * START; InitMessageHandler then calls initialize on that thread, which starts the domain cache
 * and hands an EligibilityListener to EligibilityManager. Results reach the caller through
 * postResult, which runs a StatusReporter on the thread that built this object. Once RELEASE quits
 * the worker looper, later actions posted to this instance are not handled. The returned Future
 * mainly supports cancel, which posts STOP while initialization has not finished.
 */
package com.meltario.freewaysdk.android.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.core.lib.service.ServiceLocator;
import com.meltario.freewaysdk.android.EligibilityCallback;
import com.meltario.freewaysdk.android.EligibilityManager;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.InitStateTracker;
import com.meltario.freewaysdk.android.base.SessionAction;
import com.meltario.freewaysdk.android.utils.StringUtils;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SdkInitializer
{
	/**
	 * Field initializers run before the constructor body, so this callback already exists when the
	 * Handler is created.
	 */
	private final Handler.Callback callback = new InitMessageHandler(this);
	final EligibilityManager eligibilityManager = ServiceLocator.get(EligibilityManager.class);
	private DomainCacheManager domainCache;
	final Handler handler;
	private final HandlerThread handlerThread;
	private Handler mainHandler;
	private final Future<?> future;
	/**
	 * EligibilityListener sets this to true on either outcome; cancel and initialize check it.
	 */
	boolean initialized;
	final EligibilityCallback sdk;
	private final ConfigStore config = ServiceLocator.get(ConfigStore.class);
	static final String logTag = BuildInfo.userAgent + StringUtils.decode("");
	static final String sdkTag = BuildInfo.userAgent + EligibilityCallback.class.getSimpleName();
	/**
	 * The values are cached so message.what can index them directly in InitMessageHandler.
	 */
	static final SessionAction[] actions = SessionAction.values();
	/**
	 * This is static, so each new instance overwrites the start time that StatusReporter uses for
	 * its elapsed-time log.
	 */
	static long startTime;


	public SdkInitializer(EligibilityCallback eligibilityCallback, long startTimeMillis)
	{
		startTime = startTimeMillis;
		this.handlerThread = new HandlerThread("Sdk-Intializer");
		this.handlerThread.start();
		this.handler = new Handler(this.handlerThread.getLooper(), this.callback);
		// new Handler() binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one, otherwise it throws.
		this.mainHandler = new Handler();
		this.future = new InitFuture();
		this.sdk = eligibilityCallback;
		this.domainCache = ServiceLocator.get(DomainCacheManager.class);
	}

	/**
	 * obj is read only for START, so other actions may pass null StartParams.
	 */
	public void postAction(SessionAction sessionAction, StartParams startParams)
	{
		Message msg = this.handler.obtainMessage();
		msg.what = sessionAction.ordinal();
		msg.obj = startParams;
		this.handler.sendMessage(msg);
	}

	public Future<?> start(String devKey, String userId, String sponsoredId)
	{
		StartParams params = new StartParams(devKey, userId, sponsoredId);
		postAction(SessionAction.START, params);
		return this.future;
	}

	public void initialize(String devKey, String userId, String sponsoredId)
	{
		this.domainCache.start();
		// Example: start is called, then cancel before START runs. START is handled first but sees
		// cancelled already set, because cancel sets it before posting STOP, so UNKNOWN is
		// reported and no eligibility check starts. STOP then stops the manager and releases the
		// thread.
		if ((this.future.isCancelled()) && (!this.initialized))
		{
			InitStateTracker.setState(InitStateTracker.InitState.UNIITIALIZED);
			postResult(ErrorCode.UNKNOWN);
			return;
		}
		this.eligibilityManager.startEligibility(new EligibilityListener(this), devKey, userId, sponsoredId);
	}

	final void postResult(ErrorCode errorCode)
	{
		StatusReporter reporter = new StatusReporter(this, errorCode);
		this.mainHandler.post(reporter);
	}

	class StartParams
	{
		final String devKey;
		final String sponsoredId;
		final String userId;

		public StartParams(String devKey, String userId, String sponsoredId)
		{
			this.devKey = devKey;
			this.userId = userId;
			this.sponsoredId = sponsoredId;
		}
	}

	/**
	 * isDone reports only cancellation, and both get methods return null at once without waiting
	 * for a result.
	 */
	private class InitFuture implements Future
	{
		private boolean cancelled;



		@Override
		public boolean cancel(boolean mayInterruptIfRunning)
		{
			// Before initialization, every call sets the flag and posts another STOP. After
			// initialization, cancel only returns the current flag.
			if (!initialized)
			{
				cancelled = true;
				handler.sendMessage(handler.obtainMessage(SessionAction.STOP.ordinal()));
			}
			return cancelled;
		}

		@Override
		public boolean isCancelled()
		{
			return this.cancelled;
		}

		@Override
		public boolean isDone()
		{
			return this.cancelled;
		}

		@Override
		public Object get()
		{
			return null;
		}

		@Override
		public Object get(long timeout, TimeUnit unit)
		{
			return null;
		}
	}
}
