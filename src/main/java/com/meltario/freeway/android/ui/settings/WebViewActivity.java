/*
 * Shows a PolicyWebViewFragment from the activity_webview layout and lets the back key move back
 * through the fragment's own history first.
 */
package com.meltario.freeway.android.ui.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.fragments.PolicyWebViewFragment;
import com.meltario.freeway.android.R;

public class WebViewActivity extends BaseActivity {
    PolicyWebViewFragment policyFragment;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        FragmentManager fm = getSupportFragmentManager();
        // The fragment comes from the inflated layout, so the layout must contain
        // webview_fragment, because onKeyDown calls it directly.
        policyFragment =
                (PolicyWebViewFragment) fm.findFragmentById(R.id.webview_fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press that goBack accepts by returning true is consumed here. Any other key, or a
        // back press that goBack does not accept, goes to BaseActivity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (policyFragment.goBack())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
