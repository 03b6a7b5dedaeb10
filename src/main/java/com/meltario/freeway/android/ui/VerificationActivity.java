package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BaseNetworkCallback;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.FreewaySDKManager;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.util.SetupProgressListener;
import com.meltario.smb.apps.AppUtils;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry of the verification code sent by SMS to the number given on the sign-in screen. The code
 * goes in four one-digit boxes, or arrives by SMS (SmsOtpReceiver) or as the "otp" extra. A
 * verified code registers the user (message 1008), after which the launcher flow opens the home
 * screen. "Resend" asks the server for a new code.
 */
public class VerificationActivity extends BaseLauncherActivity implements SetupProgressListener {

    EditText field1;

    EditText field2;

    EditText field3;

    EditText field4;

    /**
     * The message line of the progress dialog, handed over by VerificationFieldFocusListener.
     */
    TextView messageView;

    /**
     * The verify request in flight, or null; a code is not sent again while one is pending.
     */
    private BaseNetworkCallback<JSONObject> activeRequest;

    private FreewaySDKManager sdkManager;

    static void setActiveRequest(VerificationActivity activity, BaseNetworkCallback<JSONObject> request) {
        activity.activeRequest = request;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        field1 = (EditText) findViewById(R.id.otp_field1);
        field2 = (EditText) findViewById(R.id.otp_field2);
        field3 = (EditText) findViewById(R.id.otp_field3);
        field4 = (EditText) findViewById(R.id.otp_field4);
        field1.setTypeface(FontProvider.numberTypeface);
        field2.setTypeface(FontProvider.numberTypeface);
        field3.setTypeface(FontProvider.numberTypeface);
        field4.setTypeface(FontProvider.numberTypeface);
        // A digit in the first box moves on to the second; the other boxes have their own
        // watchers, which also step back when a box is emptied.
        field1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    field2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        field2.addTextChangedListener(new VerificationFirstFieldWatcher(this));
        field3.addTextChangedListener(new VerificationSecondFieldWatcher(this));
        field4.addTextChangedListener(new VerificationBackspaceWatcher(this));

        VerifyButtonClickListener clickListener = new VerifyButtonClickListener(this);
        TextView submitButton = (TextView) findViewById(R.id.btn_submit);
        submitButton.setTypeface(FontProvider.buttonTypeface);
        submitButton.setOnClickListener(clickListener);
        TextView resendView = (TextView) findViewById(R.id.resend_otp_text_view);
        resendView.setTypeface(FontProvider.textTypeface);
        resendView.setOnClickListener(clickListener);

        sdkManager = ServiceLocator.get(FreewaySDKManager.class);

        // The receiver lives as long as the activity; onDestroy unregisters it.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        // A code that reached the sign-in screen by SMS before this screen opened.
        String otp = getIntent().getStringExtra("otp");
        if (!TextUtils.isEmpty(otp)) {
            submitOtp(otp, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sdkManager.setStatusListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        sdkManager.clearStatusListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsReceiver);
    }

    /**
     * Sends the code for verification. A code from SMS is first shown in the boxes.
     */
    @Override
    protected void submitOtp(String code, boolean fromSms) {
        if (activeRequest != null) {
            return;
        }
        if (fromSms) {
            EditText[] fields = {field1, field2, field3, field4};
            for (int i = 0; i < fields.length; i++) {
                fields[i].setText(i < code.length() ? String.valueOf(code.charAt(i)) : "");
            }
        }
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(EventTracker.EventKey.automatic.toString(), String.valueOf(fromSms));
        ServiceLocator.get(EventTracker.class).track(EventTracker.EventType.ENTERED_PIN, attributes);

        JSONObject verifyData = new JSONObject();
        try {
            verifyData.put("phoneNumber", preferences.getString(AppSettings.ConfigKey.PHONE_NUMBER, true));
            verifyData.put("countryCode", preferences.getString(AppSettings.ConfigKey.COUNTRY_CODE, true));
            verifyData.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 502 is the dialog every outcome of VerifyCodeRequest dismisses.
        errorHandler.showProgressDialog(getString(R.string.dialog_authenticate_header),
                getString(R.string.dialog_laucher_activity_loading_message), 502,
                new VerificationFieldFocusListener(this));
        VerifyCodeRequest request = new VerifyCodeRequest(this, handler, errorHandler, this, false,
                System.currentTimeMillis());
        setActiveRequest(this, request);
        try {
            WebApiCalls.verifyCode(request, verifyData, plainRequestHelper);
        } catch (InterruptedException e) {
            setActiveRequest(this, null);
            errorHandler.dismissDialog(502);
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to send a new code to the stored number (country code and number, digits
     * only); the reply closes dialog 523.
     */
    void resendOtp() {
        errorHandler.showProgress(getString(R.string.dialog_authenticate_header),
                getString(R.string.dialog_authenticate_message), 523);
        String phone = preferences.getString(AppSettings.ConfigKey.COUNTRY_CODE, true)
                + preferences.getString(AppSettings.ConfigKey.PHONE_NUMBER, true);
        try {
            WebApiCalls.resetPassword(new ResendOtpRequest(this, handler, errorHandler, this, false), phone,
                    plainRequestHelper, false);
        } catch (InterruptedException e) {
            errorHandler.dismissDialog(523);
            e.printStackTrace();
        }
    }

    /**
     * Setup progress after a verified code, shown on the progress dialog's message line.
     */
    @Override
    public void onSetupStep(SetupProgressListener.SetupStep step) {
        switch (step) {
            case INITIALIZING:
            case FINALIZING_CONFIGURATION:
            case CHECKING_FOR_OFFERS:
                runOnUiThread(new SetTextRunnable(this, getString(R.string.checking_for_offers)));
                break;
            default:
                break;
        }
    }

    /**
     * A verified code (1008) also starts the timer service when it is not running yet.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1008 && !AppUtils.isTimerServiceRunning(this)) {
            startService(new Intent(this, FreewayManageTimerService.class));
        }
        return super.handleMessage(msg);
    }
}
