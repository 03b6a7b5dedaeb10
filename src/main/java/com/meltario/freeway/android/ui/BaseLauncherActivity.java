/*
 * Runs the launcher's startup flow: it waits for a stored auth token, reacts to catalog state
 * events, then opens the main category screen and finishes itself. onCreate registers
 * catalogListener on networkEvents.stateHolder, and onDestroy removes it; each event goes through
 * handleCatalogState. Message 1008 on the handler also makes the activity evaluate the current
 * state. Connectivity problems show a retry/exit dialog (id 503). A failed network fetch gets one
 * silent refetch through serverErrorShown before an exit dialog appears, and the loading and
 * server-error dialogs share id 502.
 */
package com.meltario.freeway.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.core.lib.service.ServiceLocator;
import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.LocationFixProvider;
import com.meltario.freeway.android.CatalogManager.UpdateType;
import com.meltario.freeway.android.R;

public class BaseLauncherActivity extends BaseActivity
    implements android.os.Handler.Callback
{

    protected Context context;
    /**
     * Set once the main screen has been opened from handleCatalogState, so later usable-state
     * events do not start it again; nothing shown resets it.
     */
    protected boolean catalogRequested;
    /**
     * The same instance is added in onCreate and removed in onDestroy, so it must not be replaced
     * between the two.
     */
    private final EventCallback<UpdateType> catalogListener = new CatalogStateListener(this);
    protected Handler handler;
    /**
     * False allows one refetch after a network fetch failure; true makes the next failure show the
     * exit dialog. ExitAfterErrorClickListener clears it.
     */
    boolean serverErrorShown;
    protected BroadcastReceiver smsReceiver;

    public BaseLauncherActivity()
    {
        // Handler(Callback) binds to the Looper of the constructing thread and routes every
        // message to handleMessage below.
        handler = new Handler(this);
        serverErrorShown = false;
        smsReceiver = new SmsOtpReceiver(this);
    }

    /**
     * Static entry point that RetryClickListener uses to reach the private checkBuildExpiry.
     */
    static void retryConnectionCheck(BaseLauncherActivity activity)
    {
        activity.checkBuildExpiry();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        context = this;
        networkEvents.stateHolder.addListener(catalogListener);
    }

    protected void resetState()
    {
        preferences.putBoolean(AppSettings.ConfigKey.IS_FIRST_RUN, false, true);
        // A non-empty token posts 1008 so the catalog state is evaluated later in handleMessage.
        // Without a token, the sign-in screen opens only if the intent asked for it; otherwise
        // nothing happens.
        if (!TextUtils.isEmpty(preferences.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true)))
        {
            // sendToTarget queues the message, so handleMessage runs after the current callback
            // returns rather than inside it.
            handler.obtainMessage(1008).sendToTarget();
        } else
        if (getIntent().getBooleanExtra("com.meltario.freeway.android.extra.sign.in.request", false))
        {
            Intent intent = new Intent();
            intent.setAction("com.meltario.sponsered.open.authenticate");
            intent.addFlags(0x2000000);
            startActivity(intent);
            return;
        }
    }

    private void checkBuildExpiry()
    {
        // Online leads to the loading dialog and a refresh. Offline shows dialog 503, whose retry
        // button calls this method again.
        if (NetworkStateChecker.isConnected())
        {
            showLoadingAndFetchCatalog();
            return;
        } else
        {
            showNoInternetDialog();
            return;
        }
    }

    private void showLoadingAndFetchCatalog()
    {
        // With no token, no dialog is shown and no refresh is requested.
        if (!TextUtils.isEmpty(preferences.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true)))
        {
            // Id 502 is dismissed on fetch failure and in onDestroy, and handleCatalogError reuses
            // it for the server error dialog.
            errorHandler.showProgress(getResources().getString(R.string.dialog_laucher_activity_loading_header), getResources().getString(R.string.dialog_laucher_activity_loading_message), 502);
            networkEvents.refreshImmediately();
        }
    }

    private void showNoInternetDialog()
    {
        errorHandler.showDialog(getResources().getString(R.string.dialog_no_internet_connection_heading), getResources().getString(R.string.dialog_no_internet_connection_message), getResources().getString(R.string.retry), new RetryClickListener(this), getResources().getString(R.string.exit_app), new NoConnectionExitClickListener(this), 503);
    }

    @Override
    protected void onConnectionLost()
    {
        // While retry dialog 503 is showing, the base class's connection-lost handling is skipped
        // and the dialog stays the only response.
        if (!errorHandler.hasDialog(503))
        {
            super.onConnectionLost();
        }
    }

    protected void handleCatalogState(Event<UpdateType> stateHolder)
    {
        UpdateType updatetype = stateHolder.getValue();
        Logger.log("BaseLauncherActivity", (new StringBuilder()).append("handleCatalogState callback is called state: ").append(updatetype).toString());
        switch (updatetype)
        {
        case NO_CHANGE:
        case UI_UPDATE:
        case AVAILABLE:
            // Only a non-null token allows opening, and catalogRequested stops a second
            // openFreeway when several usable-state events arrive.
            if (preferences.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN, true) != null && !catalogRequested)
            {
                catalogRequested = true;
                openFreeway();
            }
            break;

        case NOT_AVAILABLE:
            // NOT_AVAILABLE carries a finer state. Only a failed network fetch and a missing
            // location get handling, and every inner branch returns.
            switch (updatetype.getState())
            {
            case NETWORK_FETCH_FAILED:
                if (errorHandler != null)
                {
                    // Closes the loading dialog before handleCatalogError may show a new dialog
                    // under the same id 502.
                    errorHandler.dismissDialog(502);
                }
                handleCatalogError();
                return;

            case NO_LOCATION:
                ServiceLocator.get(LocationFixProvider.class).handleNoLocationFix();
                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    @Override
    public void onDestroy()
    {
        // Dismissed before super.onDestroy so the progress dialog does not outlive the activity.
        // The listener is removed afterwards.
        errorHandler.dismissDialog(502);
        super.onDestroy();
        networkEvents.stateHolder.removeListener(catalogListener);
    }

    protected void handleCatalogError()
    {
        // Trace: the first failure while online sets serverErrorShown and refetches. A second
        // failure finds it true and shows the exit-only dialog.
        if (!NetworkStateChecker.isConnected())
        {
            showNoInternetDialog();
        } else
        {
            if (serverErrorShown)
            {
                errorHandler.showDialog(getResources().getString(R.string.dialog_heading_error), getResources().getString(R.string.dialog_server_error_message), null, null, getResources().getString(R.string.exit_app), new ExitAfterErrorClickListener(this), 502);
                return;
            }
            serverErrorShown = true;
            showLoadingAndFetchCatalog();
            return;
        }
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // Only what == 1008 reaches the code below; any other message is consumed with no action.
        switch (message.what)
        {
        default:
            return true;

        case 1008: 
            Logger.log("BaseLauncherActivity", "mHandler : Token Loaded");
            break;
        }
        // In an unsupported country, the main screen opens at once, skipping the catalog state and
        // the catalogRequested guard.
        if (preferences.getBoolean(AppSettings.ConfigKey.IS_COUNTRY_SUPPORTED, true))
        {
            handleCatalogState(networkEvents.stateHolder);
        } else
        {
            openFreeway();
        }
        return true;
    }

    private void openFreeway()
    {
        Intent intent = new Intent();
        intent.setAction("com.meltario.sponsered.open.freeway.category_freeway_2.0");
        intent.putExtra("from_launcher", true);
        intent.addFlags(0x4000000);
        startActivity(intent);
        // finish removes the launcher, so going back does not return to it.
        finish();
    }

    /**
     * Does nothing here. SmsOtpReceiver calls it with the extracted code and true.
     */
    protected void submitOtp(String s, boolean flag)
    {
    }
}
