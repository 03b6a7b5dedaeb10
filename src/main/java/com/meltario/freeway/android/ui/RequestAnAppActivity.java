package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.catalog.WebApiCalls;

import org.apache.http.HttpStatus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Lets the user ask for an app to be sponsored: the name goes to the server as a content request.
 * A received request is confirmed for one second, then the screen closes.
 */
public class RequestAnAppActivity extends BaseActivity {

    EditText appNameEdit;

    TextView statusText;

    private Button sendButton;

    /**
     * Runs dismissTask one second after a confirmed request.
     */
    ScheduledExecutorService scheduler;

    ScheduledFuture<?> scheduledTask;

    /**
     * Hands the end of the confirmation to the UI thread as message 900.
     */
    Runnable dismissTask;

    private Handler requestHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_app);

        requestHandler = new Handler(new RequestAppMessageCallback(this));
        scheduler = Executors.newSingleThreadScheduledExecutor();
        dismissTask = new Runnable() {
            @Override
            public void run() {
                requestHandler.sendEmptyMessage(900);
            }
        };

        View.OnClickListener clickListener = new RequestAppClickListener(this);
        findViewById(R.id.back_image).setOnClickListener(clickListener);
        sendButton = (Button) findViewById(R.id.btn_send_app_request);
        sendButton.setTypeface(FontProvider.buttonTypeface);
        sendButton.setOnClickListener(clickListener);
        appNameEdit = (EditText) findViewById(R.id.app_name_edit);
        appNameEdit.setTypeface(FontProvider.textTypeface);
        statusText = (TextView) findViewById(R.id.request_status_text);
        statusText.setTypeface(FontProvider.textTypeface);
    }

    /**
     * Sends the entered name; the send button stays disabled until the result is known.
     */
    void submitRequest() {
        hideKeyboard();
        sendButton.setEnabled(false);
        statusText.setText("");
        statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        try {
            WebApiCalls.requestContent(new RequestAppResponseHandler(this, uiHandler, errorHandler, this, false),
                    appNameEdit.getEditableText().toString().trim(), null, plainRequestHelper, false);
        } catch (InterruptedException e) {
            sendButton.setEnabled(true);
            e.printStackTrace();
        }
    }

    /**
     * 200 ends a confirmed request by closing the screen. Any other status leaves the screen open
     * for another try; the error itself is shown by the request callback.
     */
    void handleRequestResult(int status) {
        if (status == HttpStatus.SC_OK) {
            finish();
        } else {
            sendButton.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
        }
        scheduler.shutdownNow();
    }
}
