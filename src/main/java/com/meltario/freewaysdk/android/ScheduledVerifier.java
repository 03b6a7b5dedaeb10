/*
 * Minimal verifier subclass built with no handler, registry or listeners; createTask hands back
 * its task field and release does no extra cleanup.
 */
package com.meltario.freewaysdk.android;

class ScheduledVerifier extends EligibilityVerifier {
    private static final String TAG = ScheduledVerifier.class.getSimpleName();
    private Runnable task;

    @Override
    protected Runnable createTask() {
        return task;
    }

    @Override
    protected void onRelease() { }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    protected ScheduledVerifier() {
        super(null, null, false, null, null, null);
    }
}
