/*
 * Applies a picked amount. It shows the amount, strips the currency to get the number and looks up
 * that number's rate. Submit is enabled only when both the amount and the rate are non-empty, and
 * then the popup closes.
 */
package com.meltario.freeway.android.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.meltario.freeway.android.AppSettings.ConfigKey;

class TopUpAmountItemClickListener implements AdapterView.OnItemClickListener
{
  final TopUpActivity activity;

  TopUpAmountItemClickListener(TopUpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    String selected = (String) parent.getItemAtPosition(position);
    activity.amountSpinnerText.setText(selected);
    // Options are built as currency plus amount, so with a stored currency of "$", the option
    // "$20" becomes "20" here before parsing.
    activity.selectedAmount = selected.replace(activity.preferences.getString(ConfigKey.CURRENCY, true), "");
    activity.selectedRate = activity.denominationProvider.getDenomination(activity.operatorId, Integer.parseInt(activity.selectedAmount));
    activity.setSubmitEnabled((!TextUtils.isEmpty(activity.selectedAmount) && !TextUtils.isEmpty(activity.selectedRate)));
    activity.amountPopup.dismiss();
  }

}
