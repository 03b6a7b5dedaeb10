/*
 * Handles the two buttons on the app request screen: back finishes the activity, and send submits
 * the request only when an app name was typed.
 */
package com.meltario.freeway.android.ui;

import android.text.TextUtils;
import android.view.View;

import com.meltario.freeway.android.R;

class RequestAppClickListener implements View.OnClickListener
{
  final RequestAnAppActivity activity;

  RequestAppClickListener(RequestAnAppActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    if(id == R.id.back_image)
    {
      activity.finish();
    }
    else if(id == R.id.btn_send_app_request)
    {
      String name = activity.appNameEdit.getEditableText().toString();
      // check for the empty values
      if (TextUtils.isEmpty(name))
      {
        // A name of zero length shows error alert 522 and sends nothing. Whitespace alone is not
        // empty for TextUtils.isEmpty, so such a name is submitted.
        activity.errorHandler
          .showAlert(activity.getResources().getString(
            R.string.dialog_heading_error), activity.getResources().getString(
            R.string.enter_app_name), 522);

      }
      else
      {
        activity.submitRequest();
      }
    }
  }
}
