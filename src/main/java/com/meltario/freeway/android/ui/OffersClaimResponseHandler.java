/*
 * Handles the network reply to an offer claim on the detail screen. Every outcome first dismisses
 * progress dialog 502. Success hands the JSON body to onClaimSuccess, while failures and errors
 * show a toast instead. Each path ends by re-enabling the claim-and-install button and also runs
 * the BaseNetworkCallback override, with failures and errors returning its result.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.core.lib.util.Logger;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.BaseNetworkCallback;
import com.meltario.freeway.android.Utils;
import com.meltario.smb.apps.AppUtils;

import org.json.JSONObject;

class OffersClaimResponseHandler extends BaseNetworkCallback<JSONObject>
{
  final OffersAndRewardDetailActivity activity;


  OffersClaimResponseHandler(OffersAndRewardDetailActivity activity, Handler handler, AlertHelper alertHelper, Activity androidActivity,
                             boolean showErrorDialogs)
  {
    super(handler, alertHelper, androidActivity, showErrorDialogs);
    this.activity=activity;
  }

  @Override
  protected void onSuccess(int statusCode, ApiResponse<JSONObject> response)
  {
    // Base handling runs first, before the dialog is dismissed and the claim result is applied to
    // the activity.
    super.onSuccess(statusCode, response);
    Logger.debug(OffersAndRewardDetailActivity.class.getSimpleName(), response.data.toString());
    activity.errorHandler.dismissDialog(502);
    activity.onClaimSuccess(response.data);
    AppUtils.setViewEnabled(activity.claimAndInstallButton, true);
  }

  @Override
  protected boolean onFail(int statusCode, ApiError err, ApiResponse<JSONObject> response)
  {
    activity.errorHandler.dismissDialog(502);
    // An empty message means the server gave no text. It stays empty when the body lacks an error
    // entry, which selects the resource string toast below.
    String message = "";

    if (response != null && response.data != null && response.data.has("error"))
    {
      message = response.data.optJSONObject("error").optString("message");
    }

    // Status 410 refreshes the campaigns immediately. It then shows the server message when one
    // was parsed, or the offer-unavailable string otherwise.
    if (statusCode == 410)
    {
      activity.campaignManager.refreshImmediately();
      if (TextUtils.isEmpty(message))
      {
        Utils.showToastResource(R.string.offer_no_longer_available, Toast.LENGTH_SHORT, false);
      }
      else
      {
        Utils.showToast(message, Toast.LENGTH_SHORT, false);
      }
    }
    else
    {
      // Any other failure status shows the generic validation toast, even when the server sent a
      // message.
      Utils.showToastResource(R.string.other_issue_in_validating_offer, Toast.LENGTH_SHORT, false);
    }

    if (response != null)
    {
      Logger.warn(OffersAndRewardDetailActivity.class.getSimpleName(),
          "response: " + response.data);
    }
    else
    {
      Logger.warn(OffersAndRewardDetailActivity.class.getSimpleName(), "********response is null **********");
    }
    AppUtils.setViewEnabled(activity.claimAndInstallButton, true);
    // Local handling is done, so whatever the base class decides is what gets returned.
    return super.onFail(statusCode, err, response);
  }

  @Override
  protected boolean onError(int statusCode, Exception e)
  {
    activity.errorHandler.dismissDialog(502);
    Logger.logException(e);
    Logger.warn(OffersAndRewardDetailActivity.class.getSimpleName(), "statusCode: " + statusCode);
    // This toast is built with Toast.makeText directly, unlike the Utils helpers used in onFail.
    Toast.makeText(activity, Utils.getStringResource(R.string.other_issue_in_validating_offer), Toast.LENGTH_SHORT).show();
    AppUtils.setViewEnabled(activity.claimAndInstallButton, true);
    return super.onError(statusCode, e);
  }
}
