/*
 * Base fragment for the authentication screens. On creation it pulls shared services from
 * ServiceLocator, takes the error helper, UI handler and request options from the hosting
 * activity, and registers itself as the SDK manager's setup-progress listener. The setup steps
 * INITIALIZING, FINALIZING_CONFIGURATION and CHECKING_FOR_OFFERS produce one checking-for-offers
 * status, which is posted to the UI thread through StatusRunnable. The listener is dropped in
 * onPause and restored in onResume. Subclasses can build clickable text with buildLinkSpan, whose
 * LinkSpan holds a reference to this fragment.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BranchCreditManager;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.ui.AuthenticateActivity;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.util.SetupProgressListener;
import com.meltario.freeway.android.R;

public class AuthFragment extends Fragment implements SetupProgressListener{
   protected AppSettings settings;

    protected AlertHelper host;

    protected FreewaySDKManager apiClient;

    protected BranchCreditManager tracker;

    protected Handler handler;

    protected WebApiCalls.RequestOptions authHelper;

    protected EventTracker sdkManager;

    protected TextView statusText;

    /**
     * The hosting activity must be castable to both BaseActivity and AuthenticateActivity, or the
     * casts below throw ClassCastException. apiClient is fetched before setStatusListener is
     * called on it, so these two lines must keep their order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = ServiceLocator.get(FreewaySDKManager.class);
        tracker = ServiceLocator.get(BranchCreditManager.class);
        apiClient.setStatusListener(this);
        this.settings = ServiceLocator.get(AppSettings.class);
        this.host = ((BaseActivity)getActivity()).errorHandler;
        this.handler = ((AuthenticateActivity)getActivity()).getUiHandler();
        this.authHelper = ((AuthenticateActivity)getActivity()).checkBuildExpiry();
        this.sdkManager = ServiceLocator.get(EventTracker.class);
    }

    /**
     * Returns the text with a link span on the first occurrence of the clickable part.
     * @return Text for the hyperlink.
     */
    protected Spannable buildLinkSpan(String text, String clickedTextFormatted, boolean isUnderlined, Context appContext) {
        // Only the first match is spanned. For example, text "Read the terms and terms" with part
        // "terms" gets the span from index 9 to 14. If the part is absent, indexOf returns -1 and
        // the text comes back unstyled.
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        int i = text.indexOf(clickedTextFormatted);
        if (i != -1) {
            sb.setSpan(new LinkSpan(this, isUnderlined, appContext), i, i + clickedTextFormatted.length(), 0);
        }
        return sb;
    }

    @Override
    public void onSetupStep(SetupProgressListener.SetupStep setupStep) {
        // Any other step is ignored. The three listed steps share one status message.
        switch (setupStep) {
            case INITIALIZING:
            case FINALIZING_CONFIGURATION:
            case CHECKING_FOR_OFFERS:
                // isAdded guards getResources, which needs the fragment attached to an activity.
                if ( isAdded()) {
                    showStatus(getResources().getString(R.string.checking_for_offers));
                    statusText = null;
                }
                break;
            default:
                break;
        }
    }
    private void showStatus(String status) {

        // runOnUiThread runs StatusRunnable at once when already on the UI thread, and otherwise
        // queues it there.
        getActivity().runOnUiThread(new StatusRunnable(this, status));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is cleared here and registered again in onResume, so a resumed fragment
        // receives further setup steps.
        apiClient.clearStatusListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with clearStatusListener in onPause. onCreate also sets the listener, so the first
        // resume sets the same listener again.
        apiClient.setStatusListener(this);
    }

}
