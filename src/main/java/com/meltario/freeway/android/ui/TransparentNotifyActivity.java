package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.R;

/**
 * Reminder shown over another app: the app in front has an active offer but sponsored data is
 * off. Started by the process timer with the app's name in the "appName" extra. The check box
 * turns the reminder off; OK closes it.
 */
public class TransparentNotifyActivity extends BaseActivity {

    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent_notify);

        messageText = (TextView) findViewById(R.id.notify_message_text);
        messageText.setTypeface(FontProvider.textTypeface);
        CheckBox dontShowAgain = (CheckBox) findViewById(R.id.dont_show_again_check);
        dontShowAgain.setText(getString(R.string.dont_show_again));
        dontShowAgain.setOnCheckedChangeListener(new TransparentNotifyCheckListener(this));
        findViewById(R.id.btn_ok).setOnClickListener(new TransparentNotifyOkListener(this));
        showMessage();
    }

    /**
     * Started with SINGLE_TOP: a reminder for another app reuses the screen on display.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showMessage();
    }

    private void showMessage() {
        messageText.setText(getString(R.string.turn_on_sponsored_data_message,
                getIntent().getStringExtra("appName")));
    }
}
