/*
 * Dialog button handler that asks the application to finish one given activity.
 */
package com.meltario.freeway.android.ui;

import android.content.DialogInterface;

import com.meltario.freeway.android.SponsoredDataApplication;

class ExitDialogClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final BaseActivity activity;

    ExitDialogClickListener(BaseActivity baseactivity)
    {
        super();
        activity = baseactivity;
    }

    /**
     * Finishing goes through SponsoredDataApplication.finishActivity, not activity.finish, and the
     * button index is ignored.
     */
    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        ((SponsoredDataApplication)activity.getApplication()).finishActivity(activity);
    }
}
