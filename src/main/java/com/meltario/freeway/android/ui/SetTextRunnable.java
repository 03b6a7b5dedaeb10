/*
 * Runnable that puts a given text into the verification activity's message view.
 */
package com.meltario.freeway.android.ui;

class SetTextRunnable
    implements Runnable
{

    final VerificationActivity activity;
    final String text;

    SetTextRunnable(VerificationActivity verificationactivity, String s)
    {
        super();
        activity = verificationactivity;
        text = s;
    }

    @Override
    public void run()
    {
        // If the message view is absent, the run does nothing.
        if (activity.messageView != null)
        {
            activity.messageView.setText(text);
        }
    }
}
