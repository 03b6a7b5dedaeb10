package com.meltario.freeway.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The dialogs of one activity (BaseActivity.errorHandler), each kept under an int id. Showing a
 * dialog under an id that already has one replaces it; a button click closes the dialog before its
 * listener runs, so the listener may show a dialog under the same id again. The dialogs cannot be
 * cancelled with the back key: the user leaves them through their buttons, or the code dismisses
 * them by id. Every call may come from any thread; the work runs on the main thread.
 */
public class AlertHelper {

    /** A dialog button (or, for a progress dialog, the hand-over of its message view). */
    public interface DialogButtonListener {
        void onClick(View view);
    }

    private final Activity activity;
    private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

    public AlertHelper(Activity activity) {
        this.activity = activity;
    }

    /** A message with an OK button that only closes it. */
    public void showAlert(String title, String message, int id) {
        showAlert(title, message, id, null);
    }

    /** A message with an OK button; okListener (may be null) runs after the dialog closes. */
    public void showAlert(String title, String message, int id, DialogButtonListener okListener) {
        showDialog(title, message, activity.getString(R.string.dialog_button_text_ok), okListener,
                null, null, id);
    }

    /**
     * A message with up to two buttons. A button whose text is null is left out; a null listener
     * makes its button only close the dialog.
     */
    public void showDialog(final String title, final String message,
                           final String positiveText, final DialogButtonListener positiveListener,
                           final String negativeText, final DialogButtonListener negativeListener,
                           final int id) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false);
                if (positiveText != null) {
                    builder.setPositiveButton(positiveText, new ButtonClick(id, positiveListener));
                }
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, new ButtonClick(id, negativeListener));
                }
                show(id, builder.create());
            }
        });
    }

    /** A spinner with a title and a message, without buttons; dismissDialog(id) closes it. */
    public void showProgress(String title, String message, int id) {
        showProgressDialog(title, message, id, null);
    }

    /**
     * As {@link #showProgress(String, String, int)}; once the dialog is built, messageListener (may
     * be null) gets its message TextView, so the caller can change the text while it shows.
     */
    public void showProgressDialog(final String title, final String message, final int id,
                                   final DialogButtonListener messageListener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.HORIZONTAL);
                content.setPadding(padding, padding, padding, padding);
                ProgressBar spinner = new ProgressBar(activity);
                spinner.setIndeterminate(true);
                content.addView(spinner);
                TextView messageView = new TextView(activity);
                messageView.setText(message);
                messageView.setPadding(padding, 0, 0, 0);
                content.addView(messageView);
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setView(content)
                        .setCancelable(false)
                        .create();
                show(id, dialog);
                if (messageListener != null) {
                    messageListener.onClick(messageView);
                }
            }
        });
    }

    /** Closes the dialog kept under id, if any. */
    public void dismissDialog(final int id) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog;
                synchronized (dialogs) {
                    dialog = dialogs.remove(id);
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /** True while a dialog is kept under id (shown and not yet closed). */
    public boolean hasDialog(int id) {
        synchronized (dialogs) {
            return dialogs.containsKey(id);
        }
    }

    private void show(final int id, final Dialog dialog) {
        Dialog previous;
        synchronized (dialogs) {
            previous = dialogs.put(id, dialog);
        }
        if (previous != null && previous.isShowing()) {
            previous.dismiss();
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface closed) {
                forget(id, dialog);
            }
        });
        if (!activity.isFinishing()) {
            dialog.show();
        } else {
            forget(id, dialog);
        }
    }

    /** Drops the entry for id only if it still holds this dialog (not a newer one). */
    private void forget(int id, Dialog dialog) {
        synchronized (dialogs) {
            if (dialogs.get(id) == dialog) {
                dialogs.remove(id);
            }
        }
    }

    private void runOnMainThread(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            activity.runOnUiThread(work);
        }
    }

    /** Closes the dialog, then hands the clicked button to the listener. */
    private class ButtonClick implements DialogInterface.OnClickListener {
        private final int id;
        private final DialogButtonListener listener;

        ButtonClick(int id, DialogButtonListener listener) {
            this.id = id;
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            Dialog dialog = (Dialog) dialogInterface;
            forget(id, dialog);
            dialog.dismiss();
            if (listener != null) {
                Button button = ((AlertDialog) dialog).getButton(which);
                listener.onClick(button);
            }
        }
    }
}
