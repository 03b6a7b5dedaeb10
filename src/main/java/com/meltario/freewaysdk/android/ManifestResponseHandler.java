/*
 * Receives EligibilityStatus events and re-posts each value to the manager's main handler as a
 * ManifestResultTask, so the listener is called on that handler's thread and not on the event
 * thread.
 */
package com.meltario.freewaysdk.android;

import com.common.base.event.bus.EventCallback;
import com.common.base.event.bus.Event;

class ManifestResponseHandler extends EventCallback<EligibilityStatus>
{
  ManifestResponseHandler(EligibilityManager eligibilityManager)
  {
    super();
    manager = eligibilityManager;
  }
  
  final EligibilityManager manager;
  
  @Override
  public void onEvent(Event<EligibilityStatus> result, Object... args)
  {
    EligibilityStatus response = result.getValue();
    manager.mainHandler.post(new ManifestResultTask(this, response));
  }
}
