/*
 * Runs the phone-number entry screen of onboarding. It fills in the country and number from saved
 * settings or fragment arguments, checks the number, asks for confirmation and sends the
 * authentication request. Clicks go to AuthenticateClickListener, the dialog buttons to
 * ConfirmDialogClickListener and EditDialogClickListener, and the server reply to
 * AuthenticateCallback. All of them share the fragment's package-private fields and views as
 * common state. The usual order is validatePhoneInput, getNormalizedPhoneNumber and
 * showConfirmDialog on OK, then requestVerificationCode on confirmation. showStatus blocks and
 * restores clicks on the OK button while a request is pending.
 */
package com.meltario.freeway.android.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.lib.util.DeviceIdentifier;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.events.EventTracker.EventKey;
import com.meltario.freeway.android.events.EventTracker.EventType;
import com.meltario.freeway.android.events.EventTracker.OnboardingStep;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.util.ReferralModels.ReferralSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateFragment extends AuthFragment {
    private TextView messageTextView;
    private TextView headerTextView;
    private EditText countryCodeField;
    /**
     * This field is package-private because the click listener writes the normalised number back
     * into it.
     */
    EditText phoneNumberField;
    private Button okButton;
    private View rootView;
    private TextView termsTextView;
    private TextView countryNameView;
    private TextView carrierChargesView;
    private TextView activationCodeLink;
    /**
     * A new dialog is created on each showConfirmDialog call. Both dialog listeners dismiss
     * whichever one this field holds.
     */
    Dialog dialog;
    RelativeLayout actionBarLayout;
    /**
     * After onViewCreated restores a saved value this holds a leading '+'. requestVerificationCode
     * removes it again from the field's text before sending.
     */
    String countryCode;
    String countryName;
    String phoneNumber;
    private boolean fromSelfVerificationPage;
    /**
     * Set only through setOtp. AuthenticateCallback passes it to VerificationActivity.
     */
    String otp;
    /**
     * Starts false and is toggled by the terms checkbox frame. The OK path goes on only while it
     * is true.
     */
    boolean termsAccepted;
    ImageView termsCheckbox;

    /**
     * One listener instance serves every view. Field initialisers run before onCreate, so it is
     * ready when onViewCreated attaches it.
     */
    private View.OnClickListener clickListener = new AuthenticateClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen event is tracked only when the hosting activity's intent lacks a true
        // isResume extra.
        if (!getActivity().getIntent().getBooleanExtra("isResume", false)) {
            sendEnterPhoneScreenEvent();
        }
        // getArguments() is used unchecked here and in onViewCreated, so the fragment must be
        // created with an arguments bundle.
        this.fromSelfVerificationPage = getArguments().getBoolean("isFromSelfVerificationPage", false);
    }

    private void sendEnterPhoneScreenEvent() {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put(EventKey.screenName.toString(), OnboardingStep.ENTER_PHONE_NO.toString());
        sdkManager.track(EventType.PREREGISTER_SCREEN, eventData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters are not resolved against
        // container. The view is kept in rootView for every later lookup.
        this.rootView = inflater.inflate(R.layout.fragment_manual_authenticate, null);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView backBtn = (ImageView) this.rootView.findViewById(R.id.back_btn);
        // The back button is visible only when the fragment was opened from the self-verification
        // page, but its listener is attached either way.
        if (this.fromSelfVerificationPage) {
            backBtn.setVisibility(View.VISIBLE);
        } else {
            backBtn.setVisibility(View.GONE);
        }
        backBtn.setOnClickListener(this.clickListener);
        this.messageTextView = (TextView) this.rootView.findViewById(R.id.text_message1);
        this.actionBarLayout = (RelativeLayout) this.rootView.findViewById(R.id.offer_rewards_actionbar);
        this.headerTextView = (TextView) this.rootView.findViewById(R.id.header_text);
        this.countryCodeField = (EditText) this.rootView.findViewById(R.id.country_code_edit_text);
        this.phoneNumberField = (EditText) this.rootView.findViewById(R.id.phone_number_edit_text);
        // The number field cannot take focus until updateCountryViews runs with a country, so no
        // number can be typed before a country is set.
        this.phoneNumberField.setFocusable(false);

        this.carrierChargesView = (TextView) this.rootView.findViewById(R.id.carrierchargesdesc);
        this.okButton = (Button) this.rootView.findViewById(R.id.ok_btn);
        this.okButton.setOnClickListener(this.clickListener);
        ((LinearLayout) this.rootView.findViewById(R.id.authenticate_activity_container)).setOnClickListener(this.clickListener);
        this.countryNameView = (TextView) this.rootView.findViewById(R.id.country_name);
        this.countryNameView.setOnClickListener(this.clickListener);

        this.activationCodeLink = (TextView) this.rootView.findViewById(R.id.already_have_activation_code);

        this.countryCode = this.settings.get(ConfigKey.COUNTRY_CODE, true);
        this.phoneNumber = this.settings.get(ConfigKey.PHONE_NUMBER, true);
        this.countryName = this.settings.get(ConfigKey.COUNTRY_NAME, true);

        // The first-run branch runs only when all three saved values are empty. With any one of
        // them saved, the others are shown as they are, possibly empty.
        if (TextUtils.isEmpty(this.countryCode) && TextUtils.isEmpty(this.phoneNumber) && TextUtils.isEmpty(this.countryName)) {
            this.activationCodeLink.setVisibility(View.GONE);
            // A missing argument defaults to "". Then updateCountryViews is not called and the
            // number field stays unfocusable.
            this.countryCode = getArguments().getString("countryCode", "");
            this.countryName = getArguments().getString("countryName", "");
            if (!TextUtils.isEmpty(this.countryCode)) {
                updateCountryViews();
            }
        } else {
            this.activationCodeLink.setVisibility(View.VISIBLE);
            this.phoneNumberField.setText(phoneNumber);
            // A saved "44" becomes "+44" for display.
            this.countryCode = getResources().getString(R.string.plus_symbol) + this.countryCode;

            updateCountryViews();
        }

        this.activationCodeLink.setOnClickListener(this.clickListener);
        // setupTermsText must run before applyTypefaces, because it assigns the termsTextView that
        // applyTypefaces uses.
        setupTermsText();
        applyTypefaces();

    }

    private void setupTermsText() {
        FrameLayout termsOfServiceCheckboxFrame = (FrameLayout) rootView.findViewById(R.id.terms_of_service_checkbox_frame);
        termsCheckbox = (ImageView) rootView.findViewById(R.id.terms_of_service_checkbox);
        termsOfServiceCheckboxFrame.setOnClickListener(clickListener);
        termsTextView = (TextView) this.rootView.findViewById(R.id.terms_of_service_textview);
        String termsTextLink = Utils.getStringResource(R.string.terms_of_service_for_hyper_link);
        // The link text sits between the introductory text and a trailing space. buildLinkSpan
        // receives the whole text and the link part. LinkMovementMethod is needed for the span to
        // react to taps.
        String termsText = Utils.getStringResource(R.string.terms_of_service_text) + termsTextLink + Utils.getStringResource(R.string.space);
        termsTextView.setText(buildLinkSpan(termsText, termsTextLink, false, getActivity()));
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Stores the code that AuthenticateCallback later sends to VerificationActivity as the otp
     * extra.
     */
    public void setOtp(String appCode, boolean showToastMessage) {
        this.otp = appCode;
    }

    private void applyTypefaces() {
        headerTextView.setTypeface(FontProvider.REGULAR);
        messageTextView.setTypeface(FontProvider.REGULAR);
        countryNameView.setTypeface(FontProvider.REGULAR);
        countryCodeField.setTypeface(FontProvider.REGULAR);
        phoneNumberField.setTypeface(FontProvider.REGULAR);
        okButton.setTypeface(FontProvider.REGULAR);
        termsTextView.setTypeface(FontProvider.REGULAR);
        carrierChargesView.setTypeface(FontProvider.LIGHT);
    }

    /**
     * Reads the field at call time and caches the result in phoneNumber. Only one leading zero is
     * removed: "0712345678" becomes "712345678". A leading "00" never gets this far because
     * validatePhoneInput rejects it.
     */
    final String getNormalizedPhoneNumber() {
        this.phoneNumber = this.phoneNumberField.getEditableText().toString();
        if (this.phoneNumber.startsWith("0")) {
            this.phoneNumber = this.phoneNumber.substring(1);
        }
        return this.phoneNumber;
    }

    /**
     * Called by ConfirmDialogClickListener after the user confirms the number.
     */
    final void requestVerificationCode() {
        sendEnteredPhoneScreenEvent();
        // Any non-null text makes the OK button unclickable until showStatus(null) is called.
        showStatus("Ok");
        // The fields are read again rather than reused. replace drops every '+', so "+44" is sent
        // as "44".
        this.phoneNumber = this.phoneNumberField.getEditableText().toString();
        this.countryCode = this.countryCodeField.getEditableText().toString();
        this.countryCode = this.countryCode.replace("+", "");
        // This must come after phoneNumber and countryCode are refreshed, because buildRequestJson
        // reads those fields.
        JSONObject params = buildRequestJson();
        if (this.host != null) {
            // 502 identifies the progress dialog that the callback dismisses
            this.host.showProgressDialog(Utils.getStringResource(R.string.dialog_authenticate_header), Utils.getStringResource(R.string.dialog_authenticate_message), 502, new ClickedTextViewListener(this));
        }
        try {
            // If the call throws here, the progress dialog and disabled button set up above are
            // undone in the catch block.
            WebApiCalls.authenticate(new AuthenticateCallback(this, this.handler, this.host, getActivity(), false), params, this.authHelper);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.host != null) {
                this.host.dismissDialog(502);
            }
            showStatus(null);
        }
    }

    /**
     * The body always gets phoneNumber, countryCode, advertiserId, deviceSecret, appVersion and
     * isRootDevice. imei is added only when non-empty, and referredUser only when the tracker
     * reports an identity. A JSONException or IOException stops filling at the failing key, and
     * the partly filled object is still returned.
     */
    JSONObject buildRequestJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNumber", this.phoneNumber);
            jsonObject.put("countryCode", this.countryCode);
            jsonObject.put("advertiserId", Utils.getCachedAdvertisingId());
            jsonObject.put("deviceSecret", DeviceIdentifier.getSecretId(getActivity().getApplicationContext()));
            jsonObject.put("appVersion", Utils.getAppVersionName(getActivity().getApplicationContext()));

            String imei = Utils.getDeviceId(getActivity().getApplicationContext());
            if (!TextUtils.isEmpty(imei)) {
                jsonObject.put("imei", imei);
            }
            if (this.tracker != null && this.tracker.hasIdentity()) {
                jsonObject.put("referredUser", ReferralSource.BRANCH.name());
            }
            jsonObject.put("isRootDevice", Utils.isParallelSpace());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return jsonObject;
    }

    final void showConfirmDialog() {
        // A new dialog replaces the field each time, and both buttons act on this.dialog.
        this.dialog = new Dialog(getActivity());
        this.dialog.requestWindowFeature(1);
        this.dialog.setContentView(R.layout.activity_authentication_dialog);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The dialog cannot be cancelled by Back or an outside tap. It closes only through Edit or
        // OK, and both restore the action bar colour.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
        TextView phoneNumberView = (TextView) this.dialog.findViewById(R.id.phone_number);
        phoneNumberView.setTypeface(FontProvider.REGULAR);
        ((TextView) this.dialog.findViewById(R.id.number_confirmation)).setTypeface(FontProvider.REGULAR);
        ((TextView) this.dialog.findViewById(R.id.confirm_message)).setTypeface(FontProvider.REGULAR);
        // Shows both fields as they are, for example "+44 712345678" after the OK click normalised
        // the number.
        phoneNumberView.setText(this.countryCodeField.getEditableText().toString() + " " + this.phoneNumberField.getEditableText().toString());
        Button editButton = (Button) this.dialog.findViewById(R.id.edit_btn);
        editButton.setTypeface(FontProvider.BOLD);
        editButton.setOnClickListener(new EditDialogClickListener(this));
        Button okButton = (Button) this.dialog.findViewById(R.id.ok_btn);
        okButton.setTypeface(FontProvider.BOLD);
        okButton.setOnClickListener(new ConfirmDialogClickListener(this));
        this.dialog.show();
    }

    /**
     * Only null versus non-null matters. The text itself is never shown.
     */
    void showStatus(String text) {
        if (text == null) {
            this.okButton.setClickable(true);
        } else {
            this.okButton.setClickable(false);
        }
    }

    /**
     * "" shows the empty-fields alert. "0044712345" and the five-character "12345" show the
     * invalid-number alert. "712345678" matches Patterns.PHONE, has at least six characters and
     * does not start with "00", so it passes. Without a host no alert appears, but the result is
     * still false.
     */
    final boolean validatePhoneInput() {
        boolean validated = false;
        String phoneNumber = this.phoneNumberField.getEditableText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            if (this.host != null) {
                this.host.showAlert(Utils.getStringResource(R.string.dialog_heading_error), Utils.getStringResource(R.string.empty_fields_message), 538);
            }
        } else if (Patterns.PHONE.matcher(phoneNumber).matches() && !phoneNumber.startsWith("00") && phoneNumber.length() >= 6) {
            validated = true;
        } else if (this.host != null) {
            this.host.showAlert(Utils.getStringResource(R.string.dialog_heading_error), Utils.getStringResource(R.string.phone_no_invalid_message), 538);
        }
        return validated;
    }

    /**
     * Called when saved or argument values are restored and after a country is picked. It unlocks
     * the number field and writes the code and name into their views.
     */
    public void updateCountryViews() {
        this.phoneNumberField.setFocusable(true);
        this.phoneNumberField.setFocusableInTouchMode(true);
        this.countryCodeField.setText(this.countryCode);
        this.countryNameView.setText(this.countryName);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        switch (requestCode) {
            // result of the country picker
            case 540:
                getActivity();
                // A result code of -1 takes the picked name and code. Any other result keeps the
                // previous country.
                if (resultCode == -1) {
                    this.countryName = returnedIntent.getStringExtra("country_name");
                    this.countryCode = returnedIntent.getStringExtra("country_code");
                    updateCountryViews();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Tracked at the start of requestVerificationCode, so only confirmed numbers count.
     */
    private void sendEnteredPhoneScreenEvent() {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put(EventKey.screenName.toString(), OnboardingStep.ENTERED_PHONE_NO.toString());
        sdkManager.track(EventType.PREREGISTER_SCREEN, eventData);
    }

    public boolean isNotSelfVerificationPage() {
        // The inverse of the argument flag read in onCreate.
        return !this.fromSelfVerificationPage;
    }
}
