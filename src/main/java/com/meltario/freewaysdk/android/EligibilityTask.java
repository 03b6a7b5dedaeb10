/*
 * EligibilityVerifier variant whose scheduled work is an EligibilityPollRunnable. It uses the
 * EligibilityChecker fetched from ServiceLocator when the task is constructed, so that module must
 * already be registered. createTask hands back the same runnable instance on every call, onRelease
 * has nothing to free, and the log tag is fixed when the class loads.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.core.lib.service.ServiceLocator;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.utils.StringUtils;

public class EligibilityTask extends EligibilityVerifier {
    EligibilityChecker eligibilityChecker = ServiceLocator.get(EligibilityChecker.class);
    private static final String tag = BuildInfo.userAgent + StringUtils.decode("");
    private final Runnable task = new EligibilityPollRunnable(this);

    public EligibilityTask(Handler handler, ListenerRegistry listenerRegistry, boolean networkAvailable, ModeListener modeListener, VerifierHook verifierHook, VerifierStatusListener callback) {
        super(handler, listenerRegistry, networkAvailable, modeListener, verifierHook, callback);
    }

    @Override
    protected Runnable createTask() {
        return this.task;
    }

    @Override
    protected void onRelease() {
    }

    @Override
    protected String getLogTag() {
        return tag;
    }
}
