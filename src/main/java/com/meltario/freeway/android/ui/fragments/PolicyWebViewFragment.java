/*
 * Shows a web page in a WebView, taking the URL and title from extras on the hosting activity's
 * intent. The title label gets the header typeface, and the title text when that extra is present.
 * WebChromeHandler also receives the label. Back navigation goes through goBack, which steps back
 * in WebView history and reports whether it could.
 */
package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.R;

public class PolicyWebViewFragment extends Fragment {

    protected Activity activity;

    protected WebView webView;

    protected ProgressBar progressBar;

    protected String url;

    protected String title;

    private ImageView backImage;

    private View.OnClickListener backClickListener = new BackClickListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_webview, container, false);
        this.activity = getActivity();

        // readIntentExtras reads the intent from activity, so activity must be assigned first.
        readIntentExtras();

        TextView titleTextView = (TextView) v.findViewById(R.id.title);
        titleTextView.setTypeface(FontProvider.headerTypeface);
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }

        backImage = (ImageView) v.findViewById(R.id.back_image);
        backImage.setOnClickListener(backClickListener);

        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        webView = (WebView) v.findViewById(R.id.browser);
        // The software layer type turns off hardware acceleration for this WebView only.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebSettings settings = webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setBuiltInZoomControls(true);
        // A wide viewport with overview mode loads pages zoomed out to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeHandler(this, titleTextView));

        webView.setWebViewClient(new WebViewHandler(this));

        webView.loadUrl(url);
        setHasOptionsMenu(true);
        return v;
    }

    protected void readIntentExtras() {
        Intent intent = activity.getIntent();
        url = intent.getStringExtra("com.meltario.freeway.android.extra.url");
        title = intent.getStringExtra("com.meltario.freeway.android.extra.type");
    }

    /**
     * Returns true when a history entry was used. Returns false when the WebView has no previous
     * page, so the caller can handle back itself.
     */
    public boolean goBack() {
        return tryGoBack();
    }
    final boolean tryGoBack() {
        boolean canGoBack = this.webView.canGoBack();
        if (canGoBack) {
            this.webView.goBack();
        }
        return canGoBack;
    }
}
