package com.meltario.freeway.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.ui.settings.WebViewActivity;

import java.util.Locale;

/**
 * The terms link in the sign-in text: opens the terms of service page in WebViewActivity.
 */
class LinkSpan extends ClickableSpan {
    /**
     * Policy pages live beside the rewards terms page that the offer detail screen opens, under
     * the active language code.
     */
    static final String POLICY_URL = "https://portal.example/<language_code>/";

    final AuthFragment fragment;
    final boolean underline;
    final Context context;

    LinkSpan(AuthFragment fragment, boolean underline, Context context) {
        this.fragment = fragment;
        this.underline = underline;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        this.fragment.startActivity(policyIntent(this.context, "terms", this.context.getString(R.string.terms_of_service_for_hyper_link)));
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(this.underline);
    }

    /**
     * The WebViewActivity intent for one policy page ("terms", "privacy", "dmca"), titled with
     * title. The language is the app's active one, else the device's.
     */
    static Intent policyIntent(Context context, String page, String title) {
        String language = Utils.getCurrentLocale();
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("com.meltario.freeway.android.extra.url", POLICY_URL.replace("<language_code>", language) + page);
        intent.putExtra("com.meltario.freeway.android.extra.type", title);
        return intent;
    }
}
