package com.meltario.freeway.android.registration;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BranchCreditManager;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.util.CaseFormatter;

import org.json.JSONObject;

/**
 * Sends the Branch register event once the Branch login succeeded for a new user.
 */
class BranchRegisterCallback implements BranchCreditManager.LinkResultListener {
  final RegistrationResponseHandler owner;
  final JSONObject response;
  final AppSettings prefs;
  final BranchCreditManager client;

  /**
   * @param owner the {@link RegistrationResponseHandler} that created this callback
   * @param response registration response
   * @param prefs app preferences
   * @param client Branch credit manager
   */
  BranchRegisterCallback(RegistrationResponseHandler owner,
                                JSONObject response,
                                AppSettings prefs,
                                BranchCreditManager client){
    this.owner=owner;
    this.response=response;
    this.prefs=prefs;
    this.client=client;
  }
  @Override
  public void onLinkResult(boolean success){
    // The event goes out only when the login succeeded, the response marks a new user, and the app
    // is not running in a parallel space.
    if(success && response.optBoolean("isNewUser") && !Utils.isRunningInParallelSpace()){

      // The flag is set before the event is sent, so it is true even if that call fails.
      prefs.putBoolean(AppSettings.ConfigKey.BRANCH_REGISTER_EVENT_SENT,true,true);
      //build the Branch event name from the country name
      String countryName = prefs.getString(AppSettings.ConfigKey.COUNTRY_NAME, true);
      // The event name is the fixed prefix followed by the country name in upper case.
      String branchIdetifier = "FREEWAY_REGISRATION_" + CaseFormatter.applyCase(countryName, CaseFormatter.CaseMode.UPPER_CASE);
      Logger.log("RegisterationResponseHandler", "sending register event to branch: " + branchIdetifier);
      client.userCompletedAction(branchIdetifier);
    }
  }
}
