/*
 * Runnable that posts NOT_ELIGIBLE through its verifier, passing false as the second argument to
 * postStatus.
 */
package com.meltario.freewaysdk.android;

class NotEligibleTask
  implements Runnable
{
  NotEligibleTask(DummyEligibilityVerifier dummyVerifier)
  {
    verifier = dummyVerifier;
  }
  
  final DummyEligibilityVerifier verifier;
  
  @Override
  public void run()
  {
    verifier.postStatus(EligibilityVerifier.EligibilityStatus.NOT_ELIGIBLE, false);
  }
}
