package com.meltario.freeway.android.ui.fragments;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Follows the loading progress in the progress bar, and shows the page's own title when the
 * intent gave none.
 */
class WebChromeHandler extends WebChromeClient {
    final PolicyWebViewFragment fragment;
    final TextView titleView;

    WebChromeHandler(PolicyWebViewFragment fragment, TextView titleView) {
        this.fragment = fragment;
        this.titleView = titleView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        this.fragment.progressBar.setProgress(newProgress);
        this.fragment.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (TextUtils.isEmpty(this.fragment.title) && !TextUtils.isEmpty(title)) {
            this.titleView.setText(title);
        }
    }
}
