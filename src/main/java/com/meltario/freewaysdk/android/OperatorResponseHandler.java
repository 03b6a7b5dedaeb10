/*
 * Reacts to an operator-mode string by choosing the network proxy and the environment mode. A
 * non-empty mode picks a default proxy host from preferences and notifies the manager. It then
 * raises a ProxyType flag from the current operator and force-eligibility settings. The first
 * raised flag, taken in a fixed order, decides the domain cache and custom auth-token setting
 * before native mode is set. setEnvironmentMode is called for every event, including an empty one.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;
import android.util.Log;

import com.common.base.event.bus.EventCallback;
import com.common.base.event.bus.Event;
import com.meltario.freewaysdk.android.base.ConfigStore;
import com.meltario.freewaysdk.android.base.FreewayConfig;
import com.meltario.freewaysdk.android.base.SdkConfig;
import com.meltario.freewaysdk.android.utils.MeltarioUtils;

class OperatorResponseHandler extends EventCallback<String>
{
  OperatorResponseHandler(EligibilityManager eligibilityManager)
  {
    super();
    manager = eligibilityManager;
  }

  final EligibilityManager manager;

  @Override
  public void onEvent(Event<String> result, Object... args)
  {
    String mode = result.getValue();
    if (!TextUtils.isEmpty(mode))
    {
      // Any value other than sandbox, in any letter case, takes the production path.
      boolean isSandbox = "sandbox".equalsIgnoreCase(mode);
      String proxyHost;
      if (isSandbox) {
        proxyHost = manager.preferences.getString(ConfigStore.ConfigKey.SANDBOX_PROXY);
      } else {
        proxyHost = manager.preferences.getString(ConfigStore.ConfigKey.PRODUCTION_PROXY);

        if (EligibilityManager.forceEligible)// if force eligibility is set to true
        {
          // Runs before the later forceEligible check, which reads the static field again.
          manager.setForceEligible(false);
        }
      }

      manager.checkSponsorshipSwitch(mode);
      // The mode is stored only when the config already holds that key; this code never adds the
      // key.
      if (manager.config.has(SdkConfig.Key.APP_OPERATOR_MODE)) {
        manager.config.put(SdkConfig.Key.APP_OPERATOR_MODE, mode);
      }
      manager.onOperatorModeChanged(mode);
      if (manager.currentOperator != null) {
        switch (manager.currentOperator) {
          // Listed first, but both of its paths break, so control never falls into the named
          // cases; it covers any operator other than the three named below.
          default:
            if (manager.verizonEnabled) {
              EligibilityManager.ProxyType.VERIZON_PROXY.setEnabled(true);
              break;
            } else {
              if (manager.attEnabled) {
                EligibilityManager.ProxyType.ATT_PROXY.setEnabled(true);
              }

              break;
            }
          case ATT:
            // Unlike the default branch, this case also needs the checker's custom-endpoint
            // setting.
            if (manager.attEnabled && manager.eligibilityChecker.isUseCustomEndPoint()) {
              EligibilityManager.ProxyType.ATT_PROXY.setEnabled(true);
            }
            break;

          case OTHERS:
            EligibilityManager.ProxyType.CSP_PROXY.setEnabled(true);
            break;

          case VERIZON:
            EligibilityManager.ProxyType.VERIZON_PROXY.setEnabled(true);
        }
      }

      // Force eligibility raises a flag chosen from the enable settings alone, preferring
      // VERIZON_PROXY, then ATT_PROXY, then CSP_PROXY.
      if (EligibilityManager.forceEligible)
      {
        if (manager.verizonEnabled)
        {
          EligibilityManager.ProxyType.VERIZON_PROXY.setEnabled(true);
        }
        else if (manager.attEnabled)
        {
          EligibilityManager.ProxyType.ATT_PROXY.setEnabled(true);
        }
        else
        {
          EligibilityManager.ProxyType.CSP_PROXY.setEnabled(true);
        }
      }

      Log.e(EligibilityManager.logTag,
              "Force Att = " + manager.attEnabled + ", Force Eligibility = " + EligibilityManager.forceEligible + ", Current Operator = " + manager.currentOperator);
      // Flags are checked in the order ATT_PROXY, then VERIZON_PROXY, then neither. Each branch
      // clears one flag, so when both operator flags are raised, ATT_PROXY wins and only it is
      // cleared.
      if (EligibilityManager.ProxyType.ATT_PROXY.isEnabled()) {
        EligibilityManager.ProxyType.ATT_PROXY.setEnabled(false);
        Log.e(EligibilityManager.logTag, "Setting proxy = " + FreewayConfig.getAttHost());
        Log.w("ELIGIBILITY_FLOW", "Setting proxy = " + FreewayConfig.getAttHost());
        MeltarioUtils.setCustomAuthToken(true);
        manager.domainCache.updateCspDomain(FreewayConfig.getAttHost(), FreewayConfig.getCspPort());

      }
      else if (EligibilityManager.ProxyType.VERIZON_PROXY.isEnabled()) {
        EligibilityManager.ProxyType.VERIZON_PROXY.setEnabled(false);
        MeltarioUtils.setCustomAuthToken(true);

        EligibilityChecker.AuthResponseState authResponse = manager.verizonManager.getAuthResponse();

        Log.w("ELIGIBILITY_FLOW", "authResponse is NULL = " + (authResponse == null));

        // Without an auth response, only the CSP domain changes and no operator proxy address or
        // port is stored.
        if (authResponse != null) {
          Log.w("ELIGIBILITY_FLOW", "Setting proxy = " + FreewayConfig.getCspHost());
          manager.domainCache.updateCspDomain(FreewayConfig.getCspHost(), FreewayConfig.getAttPort());

          Log.w("ELIGIBILITY_FLOW", "Setting verizon proxy info  = httpsProxyIP = " + authResponse.proxyIp + ", sdPort = " + authResponse.sdPort);

          manager.domainCache.updateVerizonProxy(authResponse.proxyIp, authResponse.sdPort);

        } else {
          Log.w("ELIGIBILITY_FLOW", "Setting proxy = " + FreewayConfig.getCspHost());

          manager.domainCache.updateCspDomain(FreewayConfig.getCspHost(), FreewayConfig.getAttPort());
        }

      }
      else
      {
        // Fallback when neither operator flag is raised: uses the mode's default host from
        // preferences on port 443, with the custom auth token turned off.
        EligibilityManager.ProxyType.CSP_PROXY.setEnabled(false);
        Log.e(EligibilityManager.logTag, "Setting proxy = " + proxyHost);
        Log.w("ELIGIBILITY_FLOW", "Setting proxy = " + proxyHost);
        MeltarioUtils.setCustomAuthToken(false);
        manager.domainCache.updateCspDomain(proxyHost, 443);
      }
      manager.setModeNative(isSandbox);
    }
    manager.setEnvironmentMode(mode);
  }
}
