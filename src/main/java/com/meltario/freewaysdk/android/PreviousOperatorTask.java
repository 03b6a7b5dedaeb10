/*
 * Reports an operator id to the global callback only when it differs from the id saved in
 * preferences, and saves the new id first. With no global callback, the stored id is left
 * unchanged.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.ConfigStore;

class PreviousOperatorTask
  implements Runnable
{
  PreviousOperatorTask(EligibilityManager eligibilityManager, int id)
  {
    manager = eligibilityManager;
    operatorId = id;
  }
  
  final EligibilityManager manager;
  final int operatorId;
  
  @Override
  public void run()
  {
    int previousId = manager.preferences.getInt(ConfigStore.ConfigKey.PREVIOUS_OPERATOR_ID);
    if ((operatorId != previousId) && (EligibilityManager.globalCallback != null))
    {
      manager.preferences.putInt(ConfigStore.ConfigKey.PREVIOUS_OPERATOR_ID, operatorId);
      EligibilityManager.globalCallback.onResponseCode(operatorId);
    }
  }
}
