package com.meltario.freeway.android.ui.fragments;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the progress bar while a page loads; links keep loading inside the WebView.
 */
class WebViewHandler extends WebViewClient {
    final PolicyWebViewFragment fragment;

    WebViewHandler(PolicyWebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.fragment.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.fragment.progressBar.setVisibility(View.GONE);
    }
}
