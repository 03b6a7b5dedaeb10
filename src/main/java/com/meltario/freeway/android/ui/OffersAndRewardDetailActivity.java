/*
 * Shows one campaign, either a data offer or an app-install reward, picked by the id and reward
 * flag in the launching intent, and keeps its claim button and progress rows matched to the
 * campaign's state. onCreate finds the views and registers listeners with the catalog state
 * holder, the offer manager and the favorite manager. onDestroy removes the first two of these
 * listeners. onResume reloads the campaign from the catalog and calls bindCampaign, which
 * branches: offers are drawn through updateClaimState, and rewards through updateActionButton,
 * which runs resetState first. claimReward sends the claim request. onClaimSuccess then applies
 * the server's JSON reply to the in-memory campaign, stores the balance, registers completion
 * tracking and opens the returned URL.
 */
package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.CatalogManager.UpdateType;
import com.meltario.freeway.android.StatsReporter;
import com.meltario.freeway.android.FavoriteManager;
import com.meltario.freeway.android.FavoriteManager.FavoriteListener;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.OfferListMode;
import com.meltario.freeway.android.OfferListMode.ClaimOutcome;
import com.meltario.freeway.android.OfferListMode.ClaimPhase;
import com.meltario.freeway.android.OfferListMode.ClaimResult;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.RewardCompletionTracker.RewardInfo;
import com.meltario.freeway.android.RewardCompletionTracker.RewardType;
import com.meltario.freeway.android.SessionManager;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.Utils.DialogFlag;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.events.EventEnums.Destination;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.util.ByteScale;
import com.meltario.freeway.android.util.ByteScale.FormattedNumber;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.CaseFormatter.CaseMode;
import com.meltario.freeway.android.util.ReferralModels;
import com.meltario.freeway.android.util.TimeConverter;
import com.meltario.freeway.android.R;
import com.meltario.smb.apps.AppUtils;
import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.common.base.event.bus.EventCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that shows the details of an offer or a reward campaign.
 */
public class OffersAndRewardDetailActivity extends BaseActivity implements FavoriteListener {

    /**
     * Read from the "campaignId" intent extra, which defaults to 0 when absent. onResume uses it
     * together with isReward to look the campaign up in the catalog.
     */
    int                                 campaignId;
    Button                              claimAndInstallButton;
    OfferListMode                       offerManager;
    ClaimPhase                          offerTab = ClaimPhase.CURRENT;
    /**
     * Set from the "isReward" extra, which defaults to false. It is passed to findCampaign so the
     * lookup searches the reward side or the offer side.
     */
    boolean                             isReward = false;
    private SessionManager              sessionManager;

    /**
     * Resolved when the field is initialised, before onCreate runs, so the CatalogManager must
     * already be registered with ServiceLocator when the activity object is created.
     */
    CatalogManager                      campaignManager = ServiceLocator.get(CatalogManager.class);
    /**
     * Stays null until onResume finds the campaign. A later lookup that returns null keeps the
     * previous value. bindCampaign and resetState do nothing while it is null.
     */
    Campaign                            campaign;
    boolean                             isVisible = true;
    private ImageView                   offerRewardImage, completeImageForUsage, completeImageForEndDate, sponsoredImage,
                                                descriptionIcon, shareBtn, blackRightCheckImage;
    private TextView                    offerRewardTxt, offerRewardName, descriptionText;
    private TextView                    offerRewardCategory, descriptionTv, statusTextView, sponsoredByTv,
                                                sponsoredCompanyName, offerExpireDate, dateText, startDate, installedAppName,
                                                usedMb, endDate, installedAppCompleteText, completeTextForUse, statusInfo,
                                                subjectToCarrierPolicyTv, descriptionTvNew, descriptionDetailText;
    TextView                            descriptionDetailTextNew;
    private TextView                    infoText;
    private RelativeLayout              sponsoredByContainer;
    private LinearLayout                descriptionContainer, statusContainer, statusDirectionContainerFirst,
                                                statusDirectionContainerSecond, arrowContainer;
    private ImageButton                 favBtn, backBtn;
    ImageView                           orangeImage;
    /**
     * Parsed once per bind from the campaign's action HTML and shared by both description text
     * views, so the two always show the same text.
     */
    private Spanned                     descriptionSpanned;
    private EventTracker                analytics;
    private RelativeLayout              directionContainer, usedMbDetailsContainer;
    /**
     * Each listener is held in a field so that the same instance passed to addListener in onCreate
     * can be passed to removeListener in onDestroy.
     */
    private EventCallback<ClaimResult>  offerListener = new OffersDetailLoadCallback(this);
    private EventCallback<UpdateType>   campaignListener = new OffersDetailStateListener(this);
    /**
     * One click handler shared by every clickable view except the back button. It tells the views
     * apart itself.
     */
    private View.OnClickListener        clickListener = new OffersDetailActionListener(this);

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.offer_and_reward_detail_activity);
        statusTextView = (TextView) findViewById(R.id.status_text_view_2);
        startDate = (TextView) findViewById(R.id.start_date);
        installedAppName = (TextView) findViewById(R.id.insalled_app_name);
        installedAppCompleteText = (TextView) findViewById(R.id.installed_app_complete_text);
        usedMb = (TextView) findViewById(R.id.used_mb);
        completeTextForUse = (TextView) findViewById(R.id.complete_text_for_use);
        endDate = (TextView) findViewById(R.id.end_date);

        descriptionTvNew = (TextView) findViewById(R.id.description_tv_new);
        descriptionDetailTextNew = (TextView) findViewById(R.id.description_detail_text_new);
        blackRightCheckImage = (ImageView) findViewById(R.id.black_right_check_image);
        completeImageForUsage = (ImageView) findViewById(R.id.complete_image_for_usage);
        completeImageForEndDate = (ImageView) findViewById(R.id.complete_image_for_end_date);
        orangeImage = (ImageView) findViewById(R.id.orage_image);
        statusDirectionContainerFirst = (LinearLayout) findViewById(R.id.status_direction_container_first);
        statusDirectionContainerSecond = (LinearLayout) findViewById(R.id.status_direction_container_second);
        directionContainer = (RelativeLayout) findViewById(R.id.direction_container);
        usedMbDetailsContainer = (RelativeLayout) findViewById(R.id.used_mb_details_container);
        arrowContainer = (LinearLayout) findViewById(R.id.arrow_container);
        arrowContainer.setOnClickListener(clickListener);

        // Intent extras fall back to 0, false and null, so a bare intent still builds the screen,
        // and onResume then looks up id 0.
        campaignId = getIntent().getIntExtra("campaignId", 0);
        isReward = getIntent().getBooleanExtra("isReward", false);
        String from = getIntent().getStringExtra("from");
        analytics = ServiceLocator.get(EventTracker.class);
        // The detail-view event is sent only when the caller names its source screen. That name is
        // recorded as the location, next to the campaign id as a string.
        if (!TextUtils.isEmpty(from)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(EventTracker.EventKey.campaignId.toString(), String.valueOf(campaignId));
            params.put(EventTracker.EventKey.location.toString(), from);
            analytics.track(EventTracker.EventType.CAMPAIGN_DETAIL, params);
        }
        sponsoredByTv = (TextView) findViewById(R.id.sponsored_by_tv);
        sponsoredCompanyName = (TextView) findViewById(R.id.sponsored_company_name);
        sponsoredImage = (ImageView) findViewById(R.id.sponsored_image);
        sponsoredByContainer = (RelativeLayout) findViewById(R.id.sponsored_by_container);
        descriptionContainer = (LinearLayout) findViewById(R.id.description_container);
        statusContainer = (LinearLayout) findViewById(R.id.status_container);
        statusInfo = (TextView) findViewById(R.id.status_info);
        descriptionContainer.setOnClickListener(clickListener);
        descriptionIcon = (ImageView) findViewById(R.id.description_icon);

        descriptionDetailText = (TextView) findViewById(R.id.description_detail_text);
        offerManager = ServiceLocator.get(OfferListMode.class);
        sessionManager = ServiceLocator.get(SessionManager.class);
        // Each registration here is paired with a matching removal in onDestroy. Without that
        // removal the managers would keep calling into a destroyed activity.
        campaignManager.stateHolder.addListener(campaignListener);
        offerManager.addListener(offerListener);
        FavoriteManager.getInstance().addListener(this);
        offerRewardImage = (ImageView) findViewById(R.id.offer_reward_image);

        infoText = (TextView) findViewById(R.id.info_text);
        offerRewardImage.setOnClickListener(clickListener);
        favBtn = (ImageButton) findViewById(R.id.fav_btn);
        favBtn.setOnClickListener(clickListener);
        claimAndInstallButton = (Button) findViewById(R.id.claimAndInstall);
        claimAndInstallButton.setOnClickListener(clickListener);
        shareBtn = (ImageView) findViewById(R.id.share_btn);
        shareBtn.setOnClickListener(clickListener);
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        offerRewardTxt = (TextView) findViewById(R.id.offer_reward_txt);
        descriptionTv = (TextView) findViewById(R.id.description_tv);
        offerRewardName = (TextView) findViewById(R.id.offer_reward_name);
        descriptionText = (TextView) findViewById(R.id.description_text);
        offerRewardCategory = (TextView) findViewById(R.id.offer_reward_categoryname);
        offerExpireDate = (TextView) findViewById(R.id.offer_expire_date);
        dateText = (TextView) findViewById(R.id.date_text);
        subjectToCarrierPolicyTv = (TextView) findViewById(R.id.subject_to_carrier_policy_tv);
        subjectToCarrierPolicyTv.setOnClickListener(clickListener);
        // The back button gets its own listener instead of the shared clickListener.
        backBtn.setOnClickListener(new OffersDetailCloseListener(this));
        // Must run after every findViewById above, because the method dereferences these fields
        // and would throw on any that were still null.
        checkBuildExpiry();
    }

    /**
     * Applies the fonts to the text views and the claim button.
     */
    private void checkBuildExpiry() {
        offerRewardTxt.setTypeface(FontProvider.REGULAR);
        // These two views are only styled here, so they are looked up locally and never stored in
        // fields.
        TextView textview = (TextView) findViewById(R.id.offer_text_view);
        TextView offerText = (TextView) findViewById(R.id.status_text_view);
        offerText.setTypeface(FontProvider.MEDIUM);
        textview.setTypeface(FontProvider.REGULAR);
        infoText.setTypeface(FontProvider.REGULAR);
        offerExpireDate.setTypeface(FontProvider.LIGHT);
        offerRewardName.setTypeface(FontProvider.MEDIUM);
        offerRewardCategory.setTypeface(FontProvider.LIGHT);
        descriptionText.setTypeface(FontProvider.LIGHT);
        descriptionTv.setTypeface(FontProvider.BOLD);
        claimAndInstallButton.setTypeface(FontProvider.LIGHT);
        sponsoredByTv.setTypeface(FontProvider.ITALIC);
        sponsoredCompanyName.setTypeface(FontProvider.MEDIUM);
        statusInfo.setTypeface(FontProvider.LIGHT);
        dateText.setTypeface(FontProvider.SEMIBOLD);
        statusTextView.setTypeface(FontProvider.MEDIUM);
        startDate.setTypeface(FontProvider.REGULAR);
        installedAppName.setTypeface(FontProvider.REGULAR);
        installedAppCompleteText.setTypeface(FontProvider.REGULAR);
        usedMb.setTypeface(FontProvider.REGULAR);
        completeTextForUse.setTypeface(FontProvider.REGULAR);
        endDate.setTypeface(FontProvider.MEDIUM);
        descriptionTvNew.setTypeface(FontProvider.MEDIUM);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the exact listener instances added in onCreate, using the fields that hold them.
        campaignManager.stateHolder.removeListener(campaignListener);
        offerManager.removeListener(offerListener);
        FavoriteManager.getInstance().release();
    }

    /**
     * Builds the HTML info line. The threshold and name labels are read from the campaign field,
     * and the reward-or-offer branch is chosen from the data parameter. bindCampaign passes the
     * field itself, so both refer to the same object.
     */
    private void handleNetworkStatus(final Campaign data) {

        // When the campaign has no content, the name placeholder is filled with an empty string
        // instead of failing.
        String language = "";
        String bytesValue = campaign.getThresholdLabel();
        if (campaign.getContent() != null) {
            language = campaign.getContent().getName();
        }
        String bonusBytes = "";
        // getting the reward bonus units
        if (data.isRewardCampaign()) {
            bonusBytes = campaign.getRewardDisplay();
        } else {
            bonusBytes = campaign.getUsageLabelFormatted();
        }

        String formattedText = "";
        // Rewards pick a template by conversion model. CPA fills name and bonus. CPA_DATA fills
        // threshold, name and bonus. CPA_TIME fills name, threshold and bonus. Any other model
        // leaves the text empty. Offers use a single template that takes only the bonus.
        if (data.isRewardCampaign()) {
            if (data.getConversionModel() == RewardType.CPA) {
                formattedText = String.format(getResources().getString(R.string.reward_info_text), language, bonusBytes);
            } else if (data.getConversionModel() == RewardType.CPA_DATA) {
                formattedText = String.format(getResources().getString(R.string.use_reward_some_data_and_receive_data),
                        bytesValue, language, bonusBytes);
            } else if (data.getConversionModel() == RewardType.CPA_TIME) {
                formattedText =
                        String.format(getResources().getString(R.string.use_reward_for_some_time_and_receive_data), language,
                                bytesValue, bonusBytes);
            }
        } else {
            formattedText = String.format(getResources().getString(R.string.campaign_info_text), bonusBytes);
        }

        // The result is run through Html.fromHtml, so the string resources may carry markup such
        // as bold spans around the values.
        infoText.setText(Html.fromHtml(formattedText));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so installs or state changes made while another screen was in
        // front are shown when the user returns. A null result keeps the last campaign on screen.
        Campaign campaignItem = campaignManager.findCampaign(campaignId, isReward, false);
        if (campaignItem != null) {
            campaign = campaignItem;
        }
        bindCampaign();

    }

    final void bindCampaign() {
        if (campaign != null) {
            // The icon URL is a template. Its "<type>" placeholder is replaced with "medium" to
            // request that image size.
            ImageCache.loadImage(campaign.getContent().getIconUrl().replace("<type>", "medium"), offerRewardImage);
            if (!campaign.isRewardCampaign()) {
                statusDirectionContainerSecond.setVisibility(View.GONE);
                handleNetworkStatus(campaign);

                // Upcoming offers hide the claim button. Nothing in this method makes it visible
                // again.
                if (campaignManager.isUpcoming(campaign)) {
                    claimAndInstallButton.setVisibility(View.GONE);
                }
                statusDirectionContainerSecond.setVisibility(View.VISIBLE);
                statusDirectionContainerFirst.setVisibility(View.GONE);

                favBtn.setVisibility(View.VISIBLE);
                subjectToCarrierPolicyTv.setVisibility(View.GONE);
                offerRewardName.setText(campaign.getContent().getName());
                offerRewardCategory.setText(campaign.getContent().getDisplayName());
                startDate.setVisibility(View.GONE);
                usedMbDetailsContainer.setVisibility(View.GONE);
                directionContainer.setVisibility(View.GONE);
                installedAppName.setText(getResources().getString(R.string.not_claimed));
                claimAndInstallButton.setText(getResources().getString(R.string.active_button_orange_text));

                // An end time of -1 millis means the offer has no expiry, so the row is hidden.
                // Otherwise the ISO-8601 UTC end-time string is reformatted to the short "d
                // MMM'yy, h:mma" form after the expire label.
                if (campaign.getEndTimeMillis() != -1) {
                    endDate.setVisibility(View.VISIBLE);
                    endDate.setText(getResources().getString(R.string.expire_text)
                            + getResources().getString(R.string.space)
                            + TimeConverter.getParsedTimeFormatted(campaign.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                    "d MMM''yy, h:mma", false, false));
                } else {
                    endDate.setVisibility(View.GONE);
                }
                // The favorite icon follows the content's isOperatorAvailable flag, which
                // onFavoriteChanged also updates. Both places draw the same icon for the same
                // state.
                if (campaign.getContent().isOperatorAvailable()) {
                    favBtn.setImageDrawable(getResources().getDrawable(R.drawable.favorit_icon));
                } else {
                    favBtn.setImageDrawable(getResources().getDrawable(R.drawable.unfavorit_icon));
                }
                // Called with isAfterClaim false, so a plain rebind never sends the claim-tracking
                // event.
                updateClaimState(campaign.getRewardType(), false);
                // Setting up brand data
                if (campaign.hasSponsor()) {
                    sponsoredByContainer.setVisibility(View.VISIBLE);
                    if (campaign.getDisplayMode() == ReferralModels.BrandDisplayMode.NAME) {
                        sponsoredByTv.setText(getResources().getString(R.string.sponsored_by));
                        sponsoredCompanyName.setVisibility(View.VISIBLE);
                        sponsoredImage.setVisibility(View.GONE);
                        sponsoredCompanyName.setText(campaign.getSponsorName());
                    } else if (campaign.getDisplayMode() == ReferralModels.BrandDisplayMode.LOGO) {
                        sponsoredByTv.setText(getResources().getString(R.string.sponsored_by));
                        ImageCache.loadImage(campaign.getSponsorLogo().replace("<type>", "medium"), sponsoredImage);
                        sponsoredImage.setVisibility(View.VISIBLE);
                        sponsoredCompanyName.setVisibility(View.GONE);
                    } else if (campaign.getDisplayMode() == ReferralModels.BrandDisplayMode.BOTH) {
                        sponsoredByTv.setText(getResources().getString(R.string.sponsored_by));
                        sponsoredImage.setVisibility(View.VISIBLE);
                        sponsoredCompanyName.setVisibility(View.VISIBLE);
                        sponsoredCompanyName.setText(campaign.getSponsorName());
                        ImageCache.loadImage(campaign.getSponsorLogo().replace("<type>", "medium"), sponsoredImage);
                    } else {
                        sponsoredByContainer.setVisibility(View.GONE);
                    }
                } else {
                    sponsoredByContainer.setVisibility(View.GONE);
                }
            } else {
                // The reward branch never shows sponsor or favorite controls. It shows the
                // carrier-policy link, which the offer branch hides.
                sponsoredByContainer.setVisibility(View.GONE);
                handleNetworkStatus(campaign);
                favBtn.setVisibility(View.GONE);
                offerRewardName.setText(campaign.getContent().getName());
                offerRewardCategory.setText(campaign.getContent().getDisplayName());
                descriptionSpanned = Html.fromHtml(campaign.getAction());
                descriptionDetailText.setText(descriptionSpanned);
                descriptionDetailTextNew.setText(descriptionSpanned);
                // The description is filled before updateActionButton runs. That call then sets
                // the progress rows and the button for the reward.
                updateActionButton();
                subjectToCarrierPolicyTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the install and usage progress of a claimed or completed reward.
     */
    private void resetState() {
        if (campaign != null) {
            String language = "";
            String bytesValue = campaign.getThresholdLabel();
            if (campaign.getContent() != null) {
                language = campaign.getContent().getName();
            }
            campaign.getRewardDisplay();

            // Only top-up or claimed rewards get the second container with install and usage
            // progress rows. An unclaimed reward keeps the first container.
            if (campaign.isTopup() || campaign.isClaimed()) {
                statusDirectionContainerFirst.setVisibility(View.GONE);
                statusDirectionContainerSecond.setVisibility(View.VISIBLE);
                installedAppName.setText(CaseFormatter.applyCase(getResources().getString(R.string.install_text), CaseMode.INITAL_CAPS_CASE) + " "
                        + language);
                // For CPA the usage step is just opening the app. A claimed reward shows it as
                // pending, with no completion tick and no end-date row.
                if (campaign.getConversionModel() == RewardType.CPA) {
                    usedMb.setText(CaseFormatter.applyCase(getResources().getString(R.string.open), CaseMode.INITAL_CAPS_CASE));
                    endDate.setVisibility(View.GONE);
                    if (campaign.isClaimed()) {
                        completeTextForUse.setText(getResources().getString(R.string.pending));
                        completeImageForUsage.setVisibility(View.GONE);
                    }
                } else if (campaign.getConversionModel() == RewardType.CPA_DATA) {
                    usedMb.setText(getResources().getString(R.string.use) + " " + bytesValue);
                    if (campaign.isClaimed()) {
                        endDate.setVisibility(View.VISIBLE);
                        // When usage is not tracked, the completion tick is hidden and the
                        // progress text is left untouched.
                        if (campaign.isUsageUntracked()) {
                            completeImageForUsage.setVisibility(View.GONE);

                        } else {
                            // Completion is shown once the consumed amount reaches the target.
                            // A smaller amount shows progress and the end time.
                            if (campaign.getCompletedAmount() >= campaign.getThreshold()) {
                                completeTextForUse.setText(getResources().getString(R.string.complete));
                                completeImageForUsage.setVisibility(View.VISIBLE);
                                String pendingText = String.format(getResources().getString(R.string.your_reward_is_pending), campaign.getRewardDisplay());
                                endDate.setText(pendingText);

                            } else {
                                // Example: with a threshold of 100 and a completed amount of 40,
                                // the row shows the byte-formatted 40, a "/", and the threshold
                                // label, followed by the end time. At 100 or more, the check above
                                // shows the complete text and the pending-reward message instead.
                                FormattedNumber formattedConsumed =
                                        ByteScale.format(campaign.getCompletedAmount(), null, true, false, CaseMode.NO_FORMATTING);
                                completeTextForUse.setText(formattedConsumed.getValue() + "/" + bytesValue);
                                // Despite its name, this holds the campaign's end time in millis,
                                // which is printed after the ends label.
                                long startTime = campaign.getEndTimeMillis();
                                endDate.setText(getResources().getString(R.string.ends) + getResources().getString(R.string.space)
                                        + TimeConverter.getTimeFromMillis(startTime, "d MMM''yy, h:mma", false, false));
                            }

                        }
                    }
                } else if (campaign.getConversionModel() == RewardType.CPA_TIME) {
                    usedMb.setText(getResources().getString(R.string.use) + " " + bytesValue);
                    // The consumed time is formatted as a localized duration. A completed amount
                    // of 0 gives an empty string, which is replaced by "0" plus the seconds label,
                    // so the row reads "0 <second>/<threshold>". Unlike the data case, this text
                    // is set even before the reward is claimed.
                    String consumedTime = TimeConverter.formatDurationLocalized(campaign.getCompletedAmount(), " ", " ", this);
                    if (consumedTime.length() == 0)
                        consumedTime = "0 " + Utils.getStringResource(R.string.second);

                    completeTextForUse.setText(consumedTime + "/" + bytesValue);
                    if (campaign.isClaimed()) {
                        endDate.setVisibility(View.VISIBLE);

                        if (campaign.isUsageUntracked()) {
                            completeImageForUsage.setVisibility(View.GONE);
                        } else {
                            // Uses the same greater-or-equal rule as the data case: reaching the
                            // threshold exactly counts as complete.
                            if (campaign.getCompletedAmount() >= campaign.getThreshold()) {
                                completeTextForUse.setText(getResources().getString(R.string.complete));
                                completeImageForUsage.setVisibility(View.VISIBLE);
                                String pendingText = String.format(getResources().getString(R.string.your_reward_is_pending), campaign.getRewardDisplay());
                                endDate.setText(pendingText);
                            } else {
                                long endTime = campaign.getEndTimeMillis();
                                endDate.setText(getResources().getString(R.string.ends) + getResources().getString(R.string.space)
                                        + TimeConverter.getTimeFromMillis(endTime, "d MMM''yy, h:mma", false, false));
                            }
                        }

                    }
                }

            } else {
                // Neither top-up nor claimed, so the first container is shown and the progress
                // rows stay hidden.
                statusDirectionContainerFirst.setVisibility(View.VISIBLE);
                statusDirectionContainerSecond.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs resetState first and then overrides its rows based on install state. If the app is not
     * installed, both progress rows are forced to pending and the usage tick is hidden, even when
     * resetState had marked usage complete.
     */
    final void updateActionButton() {
        resetState();

        if (Utils.isPackageInstalled(getApplicationContext(), campaign.getContent().getPackageName())) {
            installedAppCompleteText.setText(getResources().getString(R.string.complete));
            blackRightCheckImage.setVisibility(View.VISIBLE);
        } else {
            blackRightCheckImage.setVisibility(View.GONE);
            installedAppCompleteText.setText(getResources().getString(R.string.pending));
            completeImageForUsage.setVisibility(View.GONE);
            completeTextForUse.setText(getResources().getString(R.string.pending));
        }
        // The button state is chosen by priority, and the first match wins: exhausted, then
        // claimed, then top-up, then the default install state. A reward that is both exhausted
        // and claimed therefore shows as expired.
        if (campaign != null && campaign.isExhausted()) {
            String htmlText = String.format(getResources().getString(R.string.your_reward_is_expired), campaign.getRewardDisplay());
            claimAndInstallButton.setEnabled(false);
            // Restores full opacity, because updateClaimState dims the button to 0.5 while a claim
            // is in progress. The gray background alone then marks it as disabled.
            claimAndInstallButton.setAlpha(1f);
            claimAndInstallButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            claimAndInstallButton.setText(getResources().getString(R.string.expired_button_gray_text));
            endDate.setVisibility(View.VISIBLE);
            endDate.setText(htmlText);

        } else if (campaign != null && campaign.isClaimed()) {

            // A claimed reward offers open when its package is installed, and install otherwise.
            // The button stays enabled either way.
            if (Utils.isPackageInstalled(getApplicationContext(), campaign.getContent().getPackageName())) {
                claimAndInstallButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                claimAndInstallButton.setText(getResources().getString(R.string.open));
            } else {
                claimAndInstallButton.setBackgroundResource(R.drawable.rounded_bg);
                claimAndInstallButton.setText(getResources().getString(R.string.install_text));
            }
            claimAndInstallButton.setEnabled(true);
        } else if (campaign != null && campaign.isTopup()) {
            // A top-up counts as fully done. The button is disabled, every progress row is marked
            // complete, and the end-date row shows the earned reward.
            claimAndInstallButton.setEnabled(false);
            claimAndInstallButton.setAlpha(1);
            claimAndInstallButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            installedAppCompleteText.setText(getResources().getString(R.string.complete));
            blackRightCheckImage.setVisibility(View.VISIBLE);
            completeTextForUse.setText(getResources().getString(R.string.complete));
            completeImageForUsage.setVisibility(View.VISIBLE);
            claimAndInstallButton.setText(getResources().getString(R.string.completed));
            completeImageForEndDate.setVisibility(View.VISIBLE);
            endDate.setVisibility(View.VISIBLE);
            endDate.setText(getResources().getString(R.string.you_have_earned) + getResources().getString(R.string.space)
                    + campaign.getRewardDisplay());
        } else {
            claimAndInstallButton.setEnabled(true);
            claimAndInstallButton.setBackgroundResource(R.drawable.rounded_bg);
            claimAndInstallButton.setText(getResources().getString(R.string.install_text));
        }
    }

    /**
     * The first matching case sets the button. An in-progress claim result only dims and disables
     * the button and leaves all other views as they were. After that the order is claimed,
     * exhausted, then not claimed.
     */
    void updateClaimState(ClaimResult result, boolean isAfterClaim) {
        if (result != null && result.getOutcome() == ClaimOutcome.IN_PROGESS) {
            claimAndInstallButton.setAlpha(0.5f);
            claimAndInstallButton.setEnabled(false);
        } else if (campaign != null && campaign.isClaimed()) {
            installedAppName.setText(getResources().getString(R.string.active));
            claimAndInstallButton.setEnabled(true);
            claimAndInstallButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
            claimAndInstallButton.setAlpha(1f);
            claimAndInstallButton.setText(getResources().getString(R.string.open));

            usedMbDetailsContainer.setVisibility(View.VISIBLE);
            // The usage row shows current usage against the offer's limit. A limit of -1 means
            // unlimited, so a current usage of 0 reads as the formatted 0, a "/", and the
            // unlimited label.
            usedMb.setText(getResources().getString(R.string.use) + " " + campaign.getUsageLabelFormatted());
            FormattedNumber formatted = ByteScale.format(campaign.getCurrentUsage(), null, true, false, CaseMode.NO_FORMATTING);
            if (campaign.getUsage() == -1) {
                completeTextForUse.setText(formatted.getValue() + "/"
                        + getResources().getString(R.string.unlimited));
            } else {
                completeTextForUse.setText(formatted.getValue() + "/" + campaign.getUsageLabelFormatted());
            }

            // A null or empty end-time string hides the row, because TextUtils.isEmpty treats both
            // the same way.
            if (TextUtils.isEmpty(campaign.getEndTime())) {
                endDate.setVisibility(View.GONE);
            } else {
                endDate.setVisibility(View.VISIBLE);
                endDate.setText(getResources().getString(R.string.ends) + getResources().getString(R.string.space)
                        + TimeConverter.getParsedTimeFormatted(campaign.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                "d MMM''yy, h:mma", false, false));
            }
            // The claim event is sent only when this runs right after a claim, not on an ordinary
            // rebind.
            if (isAfterClaim) {
                trackClaim();
            }
        } else if (campaign != null && campaign.isExhausted()) {
            installedAppName.setText(getResources().getString(R.string.expired_button_gray_text));
            claimAndInstallButton.setEnabled(false);
            claimAndInstallButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            claimAndInstallButton.setAlpha(1f);
            claimAndInstallButton.setText(getResources().getString(R.string.expired_button_gray_text));
        } else  {
            installedAppName.setText(getResources().getString(R.string.not_claimed));
            claimAndInstallButton.setEnabled(true);
            claimAndInstallButton.setBackgroundResource(R.drawable.rounded_bg);
            claimAndInstallButton.setAlpha(1f);
            claimAndInstallButton.setText(getResources().getString(R.string.active_button_orange_text));
        }
    }

    // launching the app
    final void launchInstalledApp(String packageName, int campaignId, int contentId) {
        // Does nothing unless the package is installed. It records the launch and sets two dialog
        // flags, but does not start the app within this method.
        if (AppUtils.isPackageInstalled(packageName, this)) {

            Map<String, Object> params = new HashMap<String, Object>();
            Map<String, Object> clevertapParams = new HashMap<String, Object>();

            params.put(EventTracker.EventKey.campaignId.toString(), String.valueOf(campaignId));
            params.put(EventTracker.EventKey.appId.toString(), String.valueOf(contentId));
            params.put(EventTracker.EventKey.packageName.toString(), packageName);
            // The second map is copied before packageName is removed from the first. Example:
            // campaign 7 and content 3 give the first destination {campaignId, appId}, while the
            // second also gets packageName.
            clevertapParams.putAll(params);
            params.remove(EventTracker.EventKey.packageName.toString());
            EventTracker tracker = ServiceLocator.get(EventTracker.class);
            tracker.trackEvent(EventTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, params, Destination.Freeway);
            tracker.trackEvent(EventTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, clevertapParams, Destination.CleverTap);

            // Both flags are set after the events are tracked, and only on the installed path.
            DialogFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);
            DialogFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(true);
        }
    }

    final void claimReward() {
        // Shows a progress dialog with id 502 before the request is sent.
        errorHandler.showProgress(getResources().getString(R.string.dialog_laucher_activity_loading_header), getResources()
                .getString(R.string.dialog_laucher_activity_loading_message), 502);
        trackInstallClick();

        try {
            // The campaign id is sent as a decimal string along with the stored claim id. If
            // building or sending the request throws, the claim button is re-enabled so the user
            // can try again.
            WebApiCalls.claimReward(new OffersClaimResponseHandler(this, uiHandler, errorHandler, this, false), campaign.getId()
                    + "", campaign.getClaimId(), plainRequestHelper, true);
        } catch (Exception e) {
            AppUtils.setViewEnabled(claimAndInstallButton, true);
            e.printStackTrace();
        }
    }

    /**
     * Sends the click event even when no campaign is loaded, with an empty parameter map in that
     * case.
     */
    private void trackInstallClick() {
        Map<String, Object> params = new HashMap<String, Object>();
        if (campaign != null) {
            params.put(EventTracker.EventKey.campaignId.toString(), String.valueOf(campaign.getId()));
        }
        analytics.track(EventTracker.EventType.REWARD_INSTALL_BUTTON_CLICK, params);
    }

    /**
     * Applies a successful claim reply to the in-memory campaign. The claim id comes from optInt
     * and the balance from optString, so missing keys give 0 and an empty string.
     */
    protected void onClaimSuccess(JSONObject responseJson) {
        trackClaim();
        StatsReporter claimCounter = ServiceLocator.get(StatsReporter.class);
        claimCounter.record(true, campaign.getId());
        String offerPackageName = responseJson.optString("rewardUrl");

        campaign.setClaimed(true);
        campaign.setClaimId(responseJson.optInt("claimId"));
        preferences.put(ConfigKey.BALANCE, responseJson.optString("balance"), true);
        // When the server sends no claim time, the current time is used in the same ISO-8601 UTC
        // pattern, so the parse below always reads one format.
        if (TextUtils.isEmpty(responseJson.optString("claimedOn"))) {
            campaign.setClaimedOn(TimeConverter.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true, true));

        } else {
            campaign.setClaimedOn(responseJson.optString("claimedOn"));
        }
        campaign.setClaimedTime(TimeConverter.parseTimeMillis(campaign.getClaimedOn(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true));
        // The end time is the claim time plus the reward's expiry span. Example: a claim parsed as
        // T millis and an expiry of E millis give an end of T+E, which is then formatted back into
        // the ISO string field.
        campaign.setEndTimeMillis(TimeConverter.parseTimeMillis(campaign.getClaimedOn(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true)
                + campaign.getRewardExpiryTime());
        campaign.setEndTime(TimeConverter.getTimeFromMillis(campaign.getEndTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", false, true));

        // Completion tracking is saved only when the reply has a non-null conversionUrl. The
        // threshold is stored as time to elapse for CPA_TIME and as data to consume for CPA_DATA.
        // CPA stores neither.
        if (!responseJson.isNull("conversionUrl")) {
            RewardInfo rewardInfo = new RewardInfo();
            rewardInfo.contentId = campaign.getContentId();
            rewardInfo.conversionUrl = responseJson.optString("conversionUrl");
            rewardInfo.packageName = campaign.getContent().getPackageName();
            rewardInfo.playStoreUrl = offerPackageName;
            rewardInfo.rewardId = (int) campaign.getId();
            rewardInfo.rewardType = campaign.getConversionModel();

            if (rewardInfo.rewardType == RewardType.CPA_TIME) {
                rewardInfo.totalTimeToElapse = campaign.getThreshold();
            } else if (rewardInfo.rewardType == RewardType.CPA_DATA) {
                rewardInfo.totalDataToConsume = campaign.getThreshold();
            }

            RewardCompletionTracker tracker = ServiceLocator.get(RewardCompletionTracker.class);
            tracker.saveReward(rewardInfo);
        }

        Logger.log("OffersAndRewardDetailActivity", "rewardUrl: " + offerPackageName);
        Logger.log("OffersAndRewardDetailActivity", "offerId: " + campaignId);
        Logger.log("OffersAndRewardDetailActivity", "packageName: " + campaign.getContent().getPackageName());

        // The returned URL decides where the user goes. An empty URL shows a toast. A Play Store
        // URL that contains the campaign's package name opens in the market app. Anything else
        // opens as a general URL, with the blank-URL message as fallback text.
        if (TextUtils.isEmpty(offerPackageName)) {
            Utils.showToastResource(R.string.url_param_blank, Toast.LENGTH_SHORT, false);
        } else if (offerPackageName.contains("play.google.com")
                && !TextUtils.isEmpty(campaign.getContent().getPackageName())
                && offerPackageName.contains(campaign.getContent().getPackageName())) {
            Utils.openMarketUrl(getApplicationContext(), offerPackageName, campaign.getContent().getPackageName());
        } else {
            Utils.openUrl(getApplicationContext(), offerPackageName, getString(R.string.url_param_blank));
        }

    }

    /**
     * Does nothing without a campaign. When the campaign's app is already installed, it also saves
     * that package's first install time in preferences, next to the claim event.
     */
    private void trackClaim() {
        if (campaign != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(EventTracker.EventKey.campaignId.toString(), String.valueOf(campaign.getId()));
            analytics.track(EventTracker.EventType.CAMPAIGN_CLAIM, params);

            if (Utils.isPackageInstalled(this, campaign.getContent().getPackageName())) {

                AppUtils.saveInstallationTime(campaign.getContent().getPackageName(), preferences,
                        Utils.getFirstInstallTime(campaign.getContent().getPackageName()));

            }
        }
    }

    @Override
    public void onFavoriteChanged(boolean isAdded) {
        // Closes the dialog with id 524. The content's flag is then updated along with the icon,
        // so the next bindCampaign draws the same favorite state.
        errorHandler.dismissDialog(524);
        if (isAdded) {
            campaign.getContent().setOperatorAvailable(true);

            favBtn.setImageDrawable(getResources().getDrawable(R.drawable.favorit_icon));
        } else {
            campaign.getContent().setOperatorAvailable(false);
            favBtn.setImageDrawable(getResources().getDrawable(R.drawable.unfavorit_icon));
        }
    }
}
