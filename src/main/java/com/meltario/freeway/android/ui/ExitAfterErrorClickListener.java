/*
 * Exit button handler for the launcher's server-error dialog.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.AlertHelper;

class ExitAfterErrorClickListener
    implements AlertHelper.DialogButtonListener
{

    final BaseLauncherActivity launcher;

    ExitAfterErrorClickListener(BaseLauncherActivity baselauncheractivity)
    {
        super();
        launcher = baselauncheractivity;
    }

    @Override
    public void onClick(View view)
    {
        // Cleared before finishing so the one-refetch allowance in handleCatalogError starts
        // fresh.
        launcher.serverErrorShown = false;
        launcher.finish();
    }
}
