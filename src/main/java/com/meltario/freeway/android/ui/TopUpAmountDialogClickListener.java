/*
 * Opens the amount picker popup on the top-up screen when its trigger view is clicked.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

class TopUpAmountDialogClickListener implements View.OnClickListener
{
  final TopUpActivity activity;

  TopUpAmountDialogClickListener(TopUpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    activity.amountPopup.show();
  }
}
