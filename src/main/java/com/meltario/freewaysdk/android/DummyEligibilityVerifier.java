/*
 * Eligibility verifier whose work always ends in NOT_ELIGIBLE. createTask returns a
 * NotEligibleTask that posts that status, and onRelease has nothing to clean up.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.meltario.freewaysdk.android.base.BuildInfo;

public class DummyEligibilityVerifier extends EligibilityVerifier
{
  private final String verifierName = BuildInfo.userAgent + "DummyEligibilityVerifier";
  /**
   * Built once per verifier, so every createTask call returns the same Runnable instance.
   */
  private Runnable notEligibleTask = new NotEligibleTask(this);
  
  protected DummyEligibilityVerifier(Handler handler, ListenerRegistry listenerRegistry, boolean enabled, ModeListener modeListener, VerifierHook verifierHook, VerifierStatusListener eligibilityListener)
  {
    super(handler, listenerRegistry, enabled, modeListener, verifierHook, eligibilityListener);
  }
  
  @Override
  protected Runnable createTask()
  {
    return notEligibleTask;
  }
  
  @Override
  protected String getLogTag()
  {
    return verifierName;
  }
  
  @Override
  protected void onRelease() {}
}
