/*
 * OperatorAction that, when executed, asks the manager to verify the auth token using the value
 * given at construction.
 */
package com.meltario.freewaysdk.android;

class ProxyChangeTask
  implements OperatorAction
{
  ProxyChangeTask(EligibilityManager eligibilityManager, String value)
  {
    manager = eligibilityManager;
    operatorValue = value;
  }
  
  final EligibilityManager manager;
  final String operatorValue;
  
  @Override
  public void execute()
  {
    manager.verifyAuthToken(operatorValue);
  }
}
