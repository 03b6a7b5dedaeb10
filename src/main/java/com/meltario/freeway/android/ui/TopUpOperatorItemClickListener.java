/*
 * Applies a picked operator on the top-up screen. It stores the operator id in preferences for
 * denomination lookups and restyles the operator label as an underlined orange change link. It
 * then rebuilds the amount list from the operator's denominations, capped by the available top-up
 * limit. The popup is dismissed even if building the amounts throws.
 */
package com.meltario.freeway.android.ui;

import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings.ConfigKey;

class TopUpOperatorItemClickListener implements AdapterView.OnItemClickListener
{
  final TopUpActivity activity;

  TopUpOperatorItemClickListener(TopUpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
                          long id)
  {
    // Cleared first so that amounts from the previously chosen operator do not remain in the list.
    activity.amountOptions.clear();
    activity.operatorName = activity.operators.get(position).getName();
    activity.operatorId = activity.operators.get(position).getId();
    activity.preferences.putString(ConfigKey.OPERATOR_ID_FOR_DENOMINATION, activity.operatorId, true);
    activity.selectedOperatorText.setText(activity.operatorName);
    activity.operatorText.setText(Html.fromHtml(activity.getResources()
        .getString(R.string.top_up_change)));
    activity.operatorText.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    activity.arrowIcon.setVisibility(View.GONE);
    activity.operatorText.setPaintFlags(activity.operatorText
        .getPaintFlags()
        | Paint.UNDERLINE_TEXT_FLAG);
    activity.operatorText.setTextColor(activity.getResources().getColor(R.color.orange));
    // Exceptions from the limit or denomination lookups are printed and swallowed, keeping any
    // options already added.
    try
    {
      int availableCredit = activity.getAvailableTopUpLimit();
      activity.denominations = activity.denominationProvider.getAmounts(activity.operatorId);
      if (null != activity.denominations)
      {
        for (int amount : activity.denominations)
        {
          // Only amounts up to the limit are offered. With a limit of 25 and denominations 10, 20
          // and 50, the list holds the currency-prefixed 10 and 20.
          if (amount <= availableCredit)
            activity.amountOptions.add(activity.preferences.getString(ConfigKey.CURRENCY, true) + amount);
        }

        activity.setupAmountAdapter();
        // Preselects the first option in the rebuilt list.
        activity.showSelectedAmount(0);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    activity.operatorPopup.dismiss();
  }
}
