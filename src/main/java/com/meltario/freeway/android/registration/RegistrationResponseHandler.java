/*
 * Applies a registration response from Freeway. It writes the token, user and customer ids,
 * profile, proxy endpoints and operator codes into AppSettings, and pushes the proxies to the SDK
 * manager. It then hands the client config and eligibility data to their services and sends the
 * events. Order matters: the new user id is stored before the Branch login reads it back, and a
 * changed id clears the balances and the Branch flag before the new id is written. Identity events
 * go out only for new users, while the register event is sent twice, to Freeway and to CleverTap,
 * on every call.
 */
package com.meltario.freeway.android.registration;

import android.text.TextUtils;
import android.util.Log;

import com.core.lib.app.ContextProvider;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.BranchCreditManager;
import com.meltario.freeway.android.ClientConfig;
import com.meltario.freeway.android.CountryEligibilityManager;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.events.EventEnums;
import com.meltario.freeway.android.events.EventTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Copies the registration response into AppSettings and then sends the Branch, identity and register
 * events.
 */
public class RegistrationResponseHandler {

  /**
   * Stores the values of the registration response and sends the registration events.
   *
   * @param data
   *            The data returned by Freeway.
   */
  public void handleResponse(JSONObject data) {

    AppSettings appPrefs = ServiceLocator.get(AppSettings.class);

    FreewaySDKManager reservationManager = ServiceLocator.get(FreewaySDKManager.class);
    //set custom message for new registeredUsers
    if (!data.isNull("installBonus")) {
      appPrefs.putString(ConfigKey.MESSAGE_FOR_NEW_REGISTERED_USER_BONUS, data.optString("installBonus"), true);
    }

    // app token
    appPrefs.putString(ConfigKey.APP_AUTH_TOKEN, data.optString("token"), true);

    // store the user id, clearing the balances when it changed
    String userId = data.optString("userId");
    // An empty or absent user id leaves both the stored id and the balances untouched.
    if (!TextUtils.isEmpty(userId)) {
      updateUserId(appPrefs, userId);
    }

    // customer identifier, falling back to the user id
    String customerId = data.optString("customerId");
    // The isNull check matters because optString turns a JSON null into the text "null". Without a
    // customer id, the user id is stored instead, which is an empty string when that is missing
    // too.
    if (!data.isNull("customerId") && !TextUtils.isEmpty(customerId)) {
      appPrefs.putString(ConfigKey.APP_CUSTOMER_ID, customerId, true);
    } else {
      appPrefs.putString(ConfigKey.APP_CUSTOMER_ID, data.optString("userId"), true);
    }

    // user profile data
    appPrefs.putString(ConfigKey.USER_PROFILE, data.optString("profile", null), true);

    //on register proxy info update on prefs
    applyProxySettings(data, reservationManager, appPrefs);

    //apply operator codes
    applyOperatorCodes(data, appPrefs);

    // This must follow updateUserId, because the Branch login reads the user id back from
    // AppSettings.
    sendBranchRegisterEvent(data, appPrefs);

    // client configuration
    ServiceLocator.get(ClientConfig.class).update(data.optJSONObject("clientConfig"));

    // eligibility
    ServiceLocator.get(CountryEligibilityManager.class).handleEligibility(data, true);

    //send identity event
    sendIdentityEvent(data.optBoolean("isNewUser"), appPrefs);

      //send freeway_register event
      sendFreewayRegisterEvent(data.optBoolean("isNewUser"), appPrefs);
  }

  /**
   * A stored id of null never equals the new one, so a first registration also clears the
   * balances. Case is ignored: stored "abc" and new "ABC" clear nothing, but "ABC" is still
   * written.
   */
  private void updateUserId(AppSettings appPrefs, String userId) {
    String oldAppUserIdForDataUsage = appPrefs.getString(ConfigKey.APP_USER_ID, true);
    boolean isUserIdChanged = !userId.equalsIgnoreCase(oldAppUserIdForDataUsage);

      if (isUserIdChanged) {
        //userId changed, so clear the stored balances
        clearUserBalances(appPrefs);
      }

      appPrefs.putString(ConfigKey.APP_USER_ID, userId, true);
  }

  /**
   * Zeroes the balance and the in-progress upload count. It also resets the flag that
   * BranchRegisterCallback sets when it sends the register event.
   */
  private void clearUserBalances(AppSettings appPrefs) {
    appPrefs.putInt(ConfigKey.BALANCE, 0, true);
    appPrefs.putInt(ConfigKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, 0, true);
    appPrefs.putBoolean(ConfigKey.BRANCH_REGISTER_EVENT_SENT, false, true);
  }

  /**
   * Logs the user in with Branch; the callback sends the register event.
   */
  private void sendBranchRegisterEvent(JSONObject data, AppSettings appPrefs) {
    BranchCreditManager branchCreditManager = ServiceLocator.get(BranchCreditManager.class);
    // With no BranchCreditManager available, no Branch login happens and so no Branch register
    // event is sent.
    if(branchCreditManager!=null ) {
      String userId = appPrefs.getString(ConfigKey.APP_USER_ID, true);
      branchCreditManager.login(userId, new BranchRegisterCallback(this, data, appPrefs, branchCreditManager));
    }
  }



  /**
   * A value that is not a JSON object ends the method. A code that is missing or not numeric falls
   * back to -1 and keeps the stored code. For example, {"att": 310} updates only the AT&T code.
   */
  private void applyOperatorCodes(JSONObject data, AppSettings appPrefs) {
    if(data.has("operatorId")) {
      JSONObject operatorId =  data.optJSONObject("operatorId");
      if (operatorId == null) {
        return;
      }
      int att = operatorId.optInt("att", -1);
      int verizon = operatorId.optInt("verizon", -1);
      if(att!=-1){
        appPrefs.putInt(ConfigKey.ATT_OPERATOR_CODE, att, true);
      }
      if(verizon!=-1){
        appPrefs.putInt(ConfigKey.VERIZON_OPERATOR_CODE, verizon, true);
      }

    }
  }

  private void applyProxySettings(JSONObject data, FreewaySDKManager reservationManager, AppSettings appPrefs) {
    if(data.has("proxy")){
      JSONObject proxy=data.optJSONObject("proxy");
      if(proxy!=null){
        String attProxy=proxy.optString("att");
        if(attProxy!=null && !attProxy.equalsIgnoreCase("") && attProxy.contains(":")){
          String[] proxyInfo=attProxy.split(":");
          appPrefs.putString(ConfigKey.CSP_PROXY_END_POINT, proxyInfo[0], true);
          appPrefs.putString(ConfigKey.CSP_PROXY_PORT, proxyInfo[1], true);
          int proxyPort = Integer.parseInt(proxyInfo[1]);
          reservationManager.setCspProxyEndPoint(proxyInfo[0]);
          reservationManager.setCspProxyPort(proxyPort);
        }

        String verizonProxy = proxy.optString("verizon");
        if(!TextUtils.isEmpty(verizonProxy) && verizonProxy.contains(":")) {
          String[] proxyInfo = verizonProxy.split(":");
          appPrefs.putString(ConfigKey.VERIZON_CSP_PROXY_END_POINT, proxyInfo[0], true);
          appPrefs.putString(ConfigKey.VERIZON_CSP_PROXY_PORT, proxyInfo[1], true);
          int proxyPort = Integer.parseInt(proxyInfo[1]);
          reservationManager.setVerizonCspProxyEndPoint(proxyInfo[0]);
          reservationManager.setVerizonCspProxyPort(proxyPort);
        }
      }

    }
  }

  /**
   * Sends the stored user id, phone number and device build info as the new user's identity
   * properties.
   */
  private void sendIdentityEvent(boolean isNewUser, AppSettings appPrefs){
    if(isNewUser){
      EventTracker eventTracker = ServiceLocator.get(EventTracker.class);
      Map<String, Object> appProperties = new HashMap<>();
      appProperties.put("Identity",appPrefs.getString(ConfigKey.APP_USER_ID, true));
      appProperties.put("Phone",appPrefs.getString(ConfigKey.PHONE_NUMBER, true));
      appProperties.put("DeviceInfo",Utils.getDeviceBuildInfo());
      eventTracker.sendMap(appProperties);
    }
  }

    /**
     * Runs for new and returning users alike, with isNewUser carried as a field. The Freeway map
     * holds the raw referrer. The CleverTap map starts from the map Utils.parseQueryParams builds
     * from that referrer and then adds the same device fields. A null advertising id or an empty
     * device id is sent as an empty string in both maps.
     */
    private void sendFreewayRegisterEvent(boolean isNewUser, AppSettings appPrefs){
        String advertisingId = Utils.getCachedAdvertisingId();
        String referrer = appPrefs.getString(ConfigKey.FREEWAY_INSTALLED_REFFEREL, true);
        EventTracker eventTracker = ServiceLocator.get(EventTracker.class);
        Map<String,Object> map = new HashMap<>();
        map.put(EventTracker.EventKey.referer.toString(), referrer);
        map.put(EventTracker.EventKey.isRunningInParallelSpace.toString(), Utils.isRunningInParallelSpace());
        map.put(EventTracker.EventKey.advertiserId.toString(), advertisingId != null ? advertisingId : "");
        String imei = Utils.getDeviceId(ContextProvider.getContext());
        map.put(EventTracker.EventKey.imei.toString(), !TextUtils.isEmpty(imei) ? imei : "");
        map.put(EventTracker.EventKey.isNewUser.toString(), isNewUser);
        map.put(EventTracker.EventKey.isRootDevice.toString(), Utils.isParallelSpace());
        eventTracker.trackEvent(EventTracker.EventType.FREEWAY_REGISTER, map, EventEnums.Destination.Freeway);
        Map<String, Object> map1 = Utils.parseQueryParams(EventTracker.EventKey.referer.toString(), referrer);
        map1.put(EventTracker.EventKey.advertiserId.toString(), advertisingId == null ? "" : advertisingId);
        map1.put(EventTracker.EventKey.imei.toString(), TextUtils.isEmpty(imei) ? "" : imei);
        map1.put(EventTracker.EventKey.isNewUser.toString(), isNewUser);
        map1.put(EventTracker.EventKey.isRootDevice.toString(), Utils.isParallelSpace());
        eventTracker.trackEvent(EventTracker.EventType.FREEWAY_REGISTER, map1, EventEnums.Destination.CleverTap);
        Log.i("VA", "FRES");
    }
}
