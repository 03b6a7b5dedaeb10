/*
 * Shows the refer-and-earn screen for a user who has already joined, with the credits earned from
 * referrals. onCreate registers the fragment with BranchCreditManager and onStart asks it to claim
 * credits. The reported count arrives in onPendingCount, which posts an EarnedPointsUpdater to the
 * UI thread; that runnable rebuilds earnedPointContainer through appendEarnedPoint and
 * addUnitLabel. Views are bound in onViewCreated, and the activity captured in onCreateView gates
 * both the callback and the updater.
 */
package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BranchCreditManager;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.R;

public class FriendInviteEarnFragment extends ConfigFragment implements BranchCreditManager.PendingCountListener {
    /**
     * Captured in onCreateView and used as the context for inflation and new views. onPendingCount
     * posts nothing while it is null.
     */
    Activity activity;
    /**
     * Holds one view per digit plus a unit label; it is package-visible so that
     * EarnedPointsUpdater can clear and refill it.
     */
    LinearLayout earnedPointContainer;
    private LinearLayout earnInfoContainer;
    private RelativeLayout friendNumberContainer;
    private BranchCreditManager referralService;
    private View rootView;
    private View spaceView;
    private TextView referEarnText;
    private TextView thanksText;
    private TextView friendNumberText;
    private TextView friendUsedLinkText;
    /**
     * Package-visible; EarnedPointsUpdater shows it only when the count is positive.
     */
    TextView programText;
    private TextView keepSharingText;
    private TextView offerRewardText;
    private Button shareLinkButton;
    private ImageButton backButton;
    /**
     * Unit label size, passed to setTextSize(float), which takes scaled pixels.
     */
    private int pointTextSize = 20;
    /**
     * One listener serves both the back and share buttons and dispatches on view id.
     */
    private View.OnClickListener clickListener = new FriendEarnClickListener(this);

    /**
     * Static bridge that lets EarnedPointsUpdater reach the private addEarnedPointView.
     */
    static void appendEarnedPoint(FriendInviteEarnFragment fragment, String point) {
        fragment.addEarnedPointView(point);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.referralService = ServiceLocator.get(BranchCreditManager.class);
        // Registration happens before onStart calls claimCredits, so a count reported back already
        // has a listener.
        this.referralService.setPendingCountListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_friend_invite_earn, null);
        // Taken here, once the fragment is attached, for use by later callbacks.
        this.activity = getActivity();
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first, because applyTypefaces and the visibility switch below read
        // the bound fields. config was set in ConfigFragment.onCreate, which precedes this
        // callback.
        bindViews();
        applyTypefaces();
        // Covers parallel space or rewards turned off (the key defaults to true): earn info is
        // hidden, the spacer is shown and the plain program title is used.
        if (Utils.isRunningInParallelSpace() || !this.config.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true)) {
            this.earnInfoContainer.setVisibility(View.GONE);
            this.spaceView.setVisibility(View.VISIBLE);
            this.referEarnText.setText(Utils.getStringResource(R.string.refrel_program));
        } else {
            this.earnInfoContainer.setVisibility(View.VISIBLE);
            this.spaceView.setVisibility(View.GONE);
            this.referEarnText.setText(Utils.getStringResource(R.string.returning_home_refer_and_earn_text));
        }
        this.offerRewardText.setText(Utils.getStringResource(R.string.back));
        this.backButton.setOnClickListener(this.clickListener);
        this.shareLinkButton.setOnClickListener(this.clickListener);
    }

    /**
     * Appends the unit label after the digit views; EarnedPointsUpdater calls it last so the unit
     * sits at the end.
     */
    final void addUnitLabel() {
        TextView pointText = new TextView(this.activity);
        pointText.setTextColor(Utils.getColor(R.color.white));
        pointText.setTypeface(FontProvider.numberTypeface);
        pointText.setText(Utils.getStringResource(R.string.mb));
        pointText.setTextSize((float) this.pointTextSize);
        // Left padding only, which separates the unit from the last digit.
        pointText.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.padding_left_unit), 0, 0, 0);
        pointText.setTextColor(Utils.getColor(R.color.white));
        this.earnedPointContainer.addView(pointText);
    }

    private void bindViews() {
        this.offerRewardText = (TextView) this.rootView.findViewById(R.id.offer_reward_txt);
        this.backButton = (ImageButton) this.rootView.findViewById(R.id.back_btn);
        this.referEarnText = (TextView) this.rootView.findViewById(R.id.refer_and_earn_tv);
        this.thanksText = (TextView) this.rootView.findViewById(R.id.thanks_for_joining_tv);
        this.friendNumberText = (TextView) this.rootView.findViewById(R.id.friend_number);
        this.friendNumberContainer = (RelativeLayout) this.rootView.findViewById(R.id.friend_number_container);
        this.friendUsedLinkText = (TextView) this.rootView.findViewById(R.id.friend_have_used_your_link_tv);
        this.programText = (TextView) this.rootView.findViewById(R.id.with_the_refer_and_earn_program_tv);
        this.keepSharingText = (TextView) this.rootView.findViewById(R.id.keep_sharing_your_link);
        this.shareLinkButton = (Button) this.rootView.findViewById(R.id.share_link_button);
        this.earnedPointContainer = (LinearLayout) this.rootView.findViewById(R.id.earned_point_container);
        this.spaceView = this.rootView.findViewById(R.id.space_view);
        this.earnInfoContainer = (LinearLayout) this.rootView.findViewById(R.id.earn_info_container);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requests credits after super.onStart(), and any count comes back through onPendingCount.
        this.referralService.claimCredits();
    }

    @Override
    public void onDestroy() {
        // Passes null in place of this fragment before teardown, pairing with the registration in
        // onCreate.
        this.referralService.setPendingCountListener(null);
        super.onDestroy();
    }

    private void applyTypefaces() {
        this.offerRewardText.setTypeface(FontProvider.textTypeface);
        this.referEarnText.setTypeface(FontProvider.titleTypeface);
        this.thanksText.setTypeface(FontProvider.titleTypeface);
        this.friendNumberText.setTypeface(FontProvider.textTypeface);
        this.friendUsedLinkText.setTypeface(FontProvider.textTypeface);
        this.programText.setTypeface(FontProvider.textTypeface);
        this.keepSharingText.setTypeface(FontProvider.textTypeface);
        this.shareLinkButton.setTypeface(FontProvider.titleTypeface);
    }

    private void addEarnedPointView(String point) {
        // Inflating with the container as parent but attachToRoot false gives the view
        // LinearLayout.LayoutParams, which the cast below relies on, without adding it yet.
        View earnPointView = LayoutInflater.from(this.activity).inflate(R.layout.earn_point_view, this.earnedPointContainer, false);
        ((TextView) earnPointView.findViewById(R.id.earning_tv)).setText(point);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) earnPointView.getLayoutParams();
        // The right margin spaces each digit from the next.
        params.setMargins(0, 0, this.activity.getResources().getDimensionPixelSize(R.dimen.margin_between_earning_point), 0);
        earnPointView.setLayoutParams(params);
        this.earnedPointContainer.addView(earnPointView);
    }

    @Override
    public void onPendingCount(String creditCount) {
        // Requires both an activity and isAdded(); runOnUiThread moves the view work onto the main
        // thread.
        if (this.activity != null && isAdded()) {
            this.activity.runOnUiThread(new EarnedPointsUpdater(this, creditCount));
        }
    }
}
