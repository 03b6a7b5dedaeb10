package com.meltario.freewaysdk.android;

import com.client.lib.async.callback.ResultCallback;
import com.client.lib.async.callback.TaskResult;

class ManifestResponseHandler extends ResultCallback<EligibilityStatus>
{
  ManifestResponseHandler(EligibilityManager eligibilityManager)
  {
    super();
    manager = eligibilityManager;
  }
  
  final EligibilityManager manager;
  
  @Override
  public void onResult(TaskResult<EligibilityStatus> result, Object... args)
  {
    EligibilityStatus response = result.getValue();
    manager.mainHandler.post(new ManifestResultTask(this, response));
  }
}
