/*
 * Receives eligibility errors and the Future of each submitted task.
 */
package com.meltario.freewaysdk.android;

import java.util.concurrent.Future;

public abstract interface EligibilityCallback
{
  public abstract void onEligibilityError(ErrorCode errorCode);
  
  public abstract void onTaskSubmitted(Future<?> future);
}
