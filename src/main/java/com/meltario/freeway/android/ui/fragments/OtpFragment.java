package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.ui.AuthenticateActivity;

import org.json.JSONObject;

/**
 * Sign-in step for a number read from the SIM: shows the detected number and asks for the
 * verification code for it with one tap, as the phone entry screen does after its confirmation
 * dialog. The request, its callback and the code received by SMS (setOtp) work as in
 * AuthenticateFragment, whose fields this page fills from its arguments instead of from input
 * fields; its own layout replaces the phone entry layout. "Edit number" opens the phone entry
 * screen as the self-verification page, whose back button returns here.
 */
public class OtpFragment extends AuthenticateFragment {
    private View rootView;
    private Button sendButton;
    private View.OnClickListener otpClickListener = new OtpClickListener(this);

    public OtpFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AuthenticateActivity passes the country code with its "+", and the number under
        // "phoneNumer". The code is kept as digits, as the request and the saved setting use it.
        this.countryCode = getArguments().getString("countryCode", "").replace("+", "");
        this.countryName = getArguments().getString("countryName", "");
        this.phoneNumber = getArguments().getString("phoneNumer", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_otp, null);
        return this.rootView;
    }

    /**
     * Binds this page's own layout; the phone entry views of AuthenticateFragment do not exist
     * here, so its onViewCreated is not run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView numberView = (TextView) this.rootView.findViewById(R.id.otp_phone_number);
        numberView.setText(getResources().getString(R.string.plus_symbol) + this.countryCode + " " + this.phoneNumber);
        numberView.setTypeface(FontProvider.BOLD);
        TextView countryView = (TextView) this.rootView.findViewById(R.id.otp_country_name);
        countryView.setText(this.countryName);
        countryView.setTypeface(FontProvider.REGULAR);

        // Sending the request accepts the terms, as ticking the box does on the phone entry screen.
        TextView termsView = (TextView) this.rootView.findViewById(R.id.otp_terms_text);
        String termsTextLink = Utils.getStringResource(R.string.terms_of_service_for_hyper_link);
        String termsText = Utils.getStringResource(R.string.terms_of_service_text) + termsTextLink + Utils.getStringResource(R.string.space);
        termsView.setText(buildLinkSpan(termsText, termsTextLink, false, getActivity()));
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        termsView.setTypeface(FontProvider.REGULAR);

        this.sendButton = (Button) this.rootView.findViewById(R.id.otp_send_btn);
        this.sendButton.setTypeface(FontProvider.BOLD);
        this.sendButton.setOnClickListener(this.otpClickListener);
        TextView editNumber = (TextView) this.rootView.findViewById(R.id.otp_edit_number);
        editNumber.setTypeface(FontProvider.REGULAR);
        editNumber.setOnClickListener(this.otpClickListener);
    }

    /**
     * Requests a verification code for the detected number. AuthenticateCallback handles the
     * reply: a registered user goes on to the home screen, anyone else to code entry.
     */
    final void sendCode() {
        showStatus("Ok");
        JSONObject params = buildRequestJson();
        if (this.host != null) {
            // 502 identifies the progress dialog that the callback dismisses
            this.host.showProgressDialog(Utils.getStringResource(R.string.dialog_authenticate_header), Utils.getStringResource(R.string.dialog_authenticate_message), 502, new ClickedTextViewListener(this));
        }
        try {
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
     * Opens the phone entry screen to type another number; back there returns to this page.
     */
    final void editNumber() {
        Bundle args = new Bundle();
        args.putBoolean("isFromSelfVerificationPage", true);
        ((AuthenticateActivity) getActivity()).showFragment(false, args);
    }

    /**
     * Any non-null text disables the send button while the request runs; null enables it again.
     */
    @Override
    void showStatus(String text) {
        this.sendButton.setEnabled(text == null);
    }
}
