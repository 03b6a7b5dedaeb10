/*
 * Opens the operator picker popup on the top-up screen when its trigger view is clicked.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

class TopUpOperatorDialogClickListener implements View.OnClickListener
{
  final TopUpActivity activity;

  TopUpOperatorDialogClickListener(TopUpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    activity.operatorPopup.show();
  }
}
