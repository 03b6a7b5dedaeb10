/*
 * Handles the network reply to an app request. A 200 success shows the received text with a
 * checkmark. It then schedules the activity's dismiss task one second later and keeps the future
 * in scheduledTask. Failures and errors pass their status to handleRequestResult.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;

import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.BaseNetworkCallback;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

class RequestAppResponseHandler extends BaseNetworkCallback<JSONObject>
{
  final RequestAnAppActivity activity;
  RequestAppResponseHandler(RequestAnAppActivity activity, Handler handler, AlertHelper alertHelper, Activity androidActivity,
                            boolean showErrorDialogs)
  {
    super(handler, alertHelper, androidActivity, showErrorDialogs);
    this.activity=activity;

  }
  @Override
  protected void onSuccess(int statusCode, ApiResponse<JSONObject> response)
  {
    super.onSuccess(statusCode, response);
    // Other success codes, such as 201, leave the status text and checkmark unchanged and schedule
    // nothing.
    if(statusCode == HttpStatus.SC_OK)
    {
      activity.statusText.setText(activity.getResources().getString(R.string.request_received));
      activity.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
      // The pending future is stored on the activity, so the activity holds the scheduled
      // dismissal.
      activity.scheduledTask = activity.scheduler.schedule(activity.dismissTask, 1, TimeUnit.SECONDS);
    }
  }

  @Override
  protected boolean onFail(int statusCode, ApiError err, ApiResponse<JSONObject> response)
  {
    // Reports the failing status to the activity first, then returns whatever the base handling
    // decides.
    activity.handleRequestResult(statusCode);
    return super.onFail(statusCode, err, response);
  }

  @Override
  protected boolean onError(int statusCode, Exception e)
  {
    // Unlike onFail, base handling runs first here, and the failure is always reported as
    // handled.
    super.onError(statusCode, e);
    activity.handleRequestResult(statusCode);
    return true;
  }
}
