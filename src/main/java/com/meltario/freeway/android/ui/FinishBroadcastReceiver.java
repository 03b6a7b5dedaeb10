/*
 * Receiver that finishes its activity when it receives one specific finish action.
 */
package com.meltario.freeway.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FinishBroadcastReceiver extends BroadcastReceiver
{

    final BaseActivity activity;

    FinishBroadcastReceiver(BaseActivity baseactivity)
    {
        super();
        activity = baseactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts with any other action are ignored.
        if ("com.meltario.freeway.android.action.finish.self_freeway_2.0".equals(intent.getAction()))
        {
            activity.finish();
        }
    }
}
