/*
 * Shows the refer-and-earn introduction for a user who has not signed up: three numbered
 * instructions, a sign-up button and a back button. After onViewCreated binds views and applies
 * fonts, it takes one of two paths. In parallel space or with rewards off it shows only the
 * program title. Otherwise it shows the instructions, filling the third with the referrer and
 * invitee credit amounts read from ClientConfig. Button clicks go to NewUserClickListener.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.ClientConfig;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.R;

public class FriendInviteNewUserFragment extends ConfigFragment {
    private Button signUpButton;
    private TextView referEarnText;
    private TextView instructionOneCount;
    private TextView instructionTwoCount;
    private TextView instructionThreeCount;
    private TextView instructionOneText;
    private TextView instructionTwoText;
    private TextView instructionThreeText;
    private ImageButton backButton;
    private TextView backText;
    private TextView referProgramText;
    private View rootView;
    /**
     * Fetched once when the fragment is built, not in onCreate().
     */
    private ClientConfig rewardService = ServiceLocator.get(ClientConfig.class);
    private LinearLayout instructionThreeContainer;
    /**
     * Shared by the back and sign-up buttons; the listener dispatches on view id.
     */
    private View.OnClickListener clickListener = new NewUserClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Defers to ConfigFragment, which assigns the config read in onViewCreated.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view; the root is kept for bindViews.
        this.rootView = inflater.inflate(R.layout.fragment_friend_invite_new_user_home, null);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must precede every use of the view fields below.
        bindViews();
        applyTypefaces();
        this.backText.setText(Utils.getStringResource(R.string.back));
        this.backButton.setOnClickListener(this.clickListener);
        this.signUpButton.setOnClickListener(this.clickListener);
        // The rewards key defaults to true. When this branch returns early, the credit text below
        // is never formatted.
        if (Utils.isRunningInParallelSpace() || !this.config.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true)) {
            this.referProgramText.setVisibility(View.VISIBLE);
            this.instructionThreeContainer.setVisibility(View.GONE);
            this.referEarnText.setVisibility(View.GONE);
            return;
        }
        this.referProgramText.setVisibility(View.GONE);
        this.instructionThreeContainer.setVisibility(View.VISIBLE);
        this.referEarnText.setVisibility(View.VISIBLE);
        // Each amount is the config value followed by the R.string.mb text; for example, a value
        // of 50 gives 50 followed by that text.
        String referrerCredits = this.rewardService.getValue(ClientConfig.ConfigKey.referringCredits) + Utils.getStringResource(R.string.mb);
        String inviteeCredits = rewardService.getValue(ClientConfig.ConfigKey.referredCredits) + Utils.getStringResource(R.string.mb);
        // The referrer amount is the first format argument and the invitee amount the second.
        instructionThreeText.setText(String.format(Utils.getStringResource(R.string.instruction_three_discription), referrerCredits, inviteeCredits));
    }

    /**
     * Looks up every view from rootView, so onCreateView must have run first.
     */
    private void bindViews() {
        this.referEarnText = (TextView) this.rootView.findViewById(R.id.refer_and_earn_tv);
        this.instructionOneCount = (TextView) this.rootView.findViewById(R.id.instruction_count_one_tv);
        this.instructionTwoCount = (TextView) this.rootView.findViewById(R.id.instruction_count_two_tv);
        this.instructionThreeCount = (TextView) this.rootView.findViewById(R.id.instruction_count_three_tv);
        this.instructionOneText = (TextView) this.rootView.findViewById(R.id.instruction_one_description_tv);
        this.instructionTwoText = (TextView) this.rootView.findViewById(R.id.instruction_two_description_tv);
        this.instructionThreeText = (TextView) this.rootView.findViewById(R.id.instruction_three_description_tv);
        this.signUpButton = (Button) this.rootView.findViewById(R.id.sign_up_btn);
        this.backButton = (ImageButton) this.rootView.findViewById(R.id.back_btn);
        this.backText = (TextView) this.rootView.findViewById(R.id.offer_reward_txt);
        this.referProgramText = (TextView) this.rootView.findViewById(R.id.refer_program_tv);
        this.instructionThreeContainer = (LinearLayout) this.rootView.findViewById(R.id.instruction_three_container);
    }

    private void applyTypefaces() {
        this.referEarnText.setTypeface(FontProvider.titleTypeface);
        this.instructionOneCount.setTypeface(FontProvider.numberTypeface);
        this.instructionTwoCount.setTypeface(FontProvider.numberTypeface);
        this.instructionThreeCount.setTypeface(FontProvider.numberTypeface);
        this.instructionOneText.setTypeface(FontProvider.textTypeface);
        this.instructionTwoText.setTypeface(FontProvider.textTypeface);
        this.instructionThreeText.setTypeface(FontProvider.textTypeface);
        this.signUpButton.setTypeface(FontProvider.titleTypeface);
        this.backText.setTypeface(FontProvider.textTypeface);
        this.referProgramText.setTypeface(FontProvider.titleTypeface);
    }
}
