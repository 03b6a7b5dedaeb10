/*
 * Exit button handler for the no-internet dialog; it finishes the launcher.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.AlertHelper;

class NoConnectionExitClickListener
    implements AlertHelper.DialogButtonListener
{

    final BaseLauncherActivity launcher;

    NoConnectionExitClickListener(BaseLauncherActivity baselauncheractivity)
    {
        super();
        launcher = baselauncheractivity;
    }

    @Override
    public void onClick(View view)
    {
        // Finishes without dismissing dialog 503 first.
        launcher.finish();
    }
}
