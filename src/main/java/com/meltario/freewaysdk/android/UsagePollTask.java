/*
 * EligibilityVerifier variant that polls through a PollRunnable backed by the ManifestChecker
 * fetched from ServiceLocator when the task is constructed, so that module must already be
 * registered. createTask returns the same runnable on every call, onRelease frees nothing, and the
 * log tag is fixed when the class loads.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.core.lib.service.ServiceLocator;
import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.utils.StringUtils;

class UsagePollTask extends EligibilityVerifier {
    ManifestChecker usageManager = ServiceLocator.get(ManifestChecker.class);
    private static final String tag = BuildInfo.userAgent + StringUtils.decode("");
    private final Runnable task = new PollRunnable(this);

    public UsagePollTask(Handler handler, ListenerRegistry listenerRegistry, boolean networkAvailable,
                         ModeListener modeListener, VerifierHook verifierHook, VerifierStatusListener callback) {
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
