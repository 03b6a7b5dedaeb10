/*
 * Turns handler message 900 into a success on the activity by calling handleRequestResult with
 * HTTP 200, and ignores other messages. Returning false also lets the Handler's own handleMessage
 * run.
 */
package com.meltario.freeway.android.ui;

import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpStatus;

class RequestAppMessageCallback implements Handler.Callback
{
  final RequestAnAppActivity activity;

  RequestAppMessageCallback(RequestAnAppActivity activity)
  {
    this.activity = activity;
  }
  @Override
  public boolean handleMessage (Message message)
  {
    switch (message.what)
    {
      case 900:
        activity.handleRequestResult(HttpStatus.SC_OK);
        break;
    }
    return false;
  }
}
