/*
 * Delivers one EligibilityStatus to the manager's eligibilityListener and logs a formatted message
 * before and after the call. When no listener is set, it does nothing.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.BuildInfo;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

class ManifestResultTask
  implements Runnable
{
  ManifestResultTask(ManifestResponseHandler responseHandler, EligibilityStatus eligibilityStatus)
  {
    owner = responseHandler;
    response = eligibilityStatus;
  }
  
  final ManifestResponseHandler owner;
  final EligibilityStatus response;
  
  @Override
  public void run()
  {
    // The listener is read from the manager when the task runs, so a listener set or cleared after
    // posting decides the outcome.
    if (owner.manager.eligibilityListener != null)
    {
      String before = String.format(StringUtils.decode(""), 
        new Object[] { response });
      Logger.log(BuildInfo.userAgent + EligibilityListener.class.getSimpleName(), "", "" + before);
      owner.manager.eligibilityListener.onEligibilityChanged(response);
      String after = String.format(StringUtils.decode(""), 
        new Object[] { response });
      Logger.log(BuildInfo.userAgent + EligibilityListener.class.getSimpleName(), "", "" + after);
    }
  }
}
