/*
 * Binds a list of campaign offers into a RecyclerView using one of three row layouts: a plain
 * offer card, an active-offer card with a progress bar and one action button, and a history row.
 * getItemViewType derives the layout code from the list type given at construction, and for
 * favourites from the catalog's exhaustion check. It also stores the position in shared state that
 * onCreateViewHolder reads back, so the two calls must come in that order for the same row.
 * onBindViewHolder fills each holder from its campaign, measuring every countdown from a server
 * time captured at construction or refresh. Button styling is delegated to updateActionButton and
 * updateOpenButton, and orange expiry highlighting to setSpannedText.
 */
package com.meltario.freeway.android.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.CustomTypefaceSpan;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Content;
import com.meltario.freeway.android.events.EventEnums;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.util.ByteScale;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.ReferralModels;
import com.meltario.freeway.android.util.StringResultListener;
import com.meltario.freeway.android.util.TimeConverter;
import com.meltario.freeway.android.R;
import com.meltario.smb.apps.AppUtils;
import com.meltario.vpn.usage.data.UsageEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lint's new-API warnings are suppressed for the whole class, so no call in it that needs a higher
 * platform level than the minimum is flagged.
 */
@SuppressLint("NewApi")
public class CategoryOffersListAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        StringResultListener {

    /**
     * Catalog helper fetched from the service locator when the adapter instance is created.
     * getItemViewType asks it whether a favourite is exhausted, and the plain offer card asks it
     * whether a favourite is upcoming.
     */
    CatalogManager offerFilter = ServiceLocator.get(CatalogManager.class);
    /**
     * Settings store read in the constructor and again in refresh for the current server time; the
     * second getLong argument is passed as true in both places.
     */
    final AppSettings settings;


    /**
     * Rows to display, held by reference exactly as passed to setOffers. It is null until then, in
     * which case getItemCount reports 0 and RecyclerView never asks for a type or a bind.
     * Positions from RecyclerView index straight into this list.
     */
    List<Campaign> offers;
    /**
     * Resources of the activity, used by the history row and the unlimited label for strings and
     * colours.
     */
    final Resources resources;
    /**
     * Activity used for inflating layouts, reading strings and colours, and the installed-package
     * checks.
     */
    final Activity activity;
    /**
     * Chooses the row layout in getItemViewType and, on plain offer cards, whether the expiry line
     * or the availability line is shown.
     */
    Utils.ListType listType;
    /**
     * Reference time for every countdown string. It is captured once per construction or refresh
     * rather than per row, so all rows bound between two refresh calls count down from the same
     * instant.
     */
    private long serverTime = 0;
    /**
     * Position from the most recent getItemViewType call, read back by onCreateViewHolder. Because
     * it is shared mutable state it only identifies the right row when the two calls run back to
     * back for the same position.
     */
    private int lastPosition = 0;
    private boolean loaded = false;

    /**
     * Same object as activity, kept as a Context for resources, the toast and the localized
     * duration formatting.
     */
    private final Context context;

    /**
     * Captures the activity, list type and resources, and takes a first snapshot of the server
     * time so rows can be bound correctly even before the first refresh.
     */
    public CategoryOffersListAdapter(Activity activity,
                                     Utils.ListType listType) {
        this.activity = activity;
        settings = ServiceLocator.get(AppSettings.class);
        serverTime = settings.getLong(
                AppSettings.ConfigKey.CURRENT_SERVER_TIME,
                true);
        context = activity;
        this.listType = listType;
        this.resources = context.getResources();
    }

    /**
     * Only replaces the list reference; it does not notify RecyclerView, so callers follow it with
     * refresh or another notify call before the change appears on screen.
     */
    public void setOffers(List<Campaign> offers) {
        this.offers = offers;
    }

    /**
     * The server time is reread before notifyDataSetChanged so that the rebinds it triggers
     * compute their countdowns from the new value rather than the old one.
     */
    public void refresh() {
        serverTime = settings.getLong(
                AppSettings.ConfigKey.CURRENT_SERVER_TIME,
                true);
        this.notifyDataSetChanged();
    }

    /**
     * A null list counts as empty, which also keeps getItemViewType and onBindViewHolder from ever
     * being reached while the list is missing.
     */
    @Override
    public int getItemCount() {
        return offers == null ? 0 : offers.size();
    }

    /**
     * Inflates one of three layouts against the parent without attaching it, as RecyclerView
     * requires, and wraps it in the matching holder class.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int position) {

        // The view type is taken from the position last passed to getItemViewType
        position = lastPosition;
        final int viewType = getItemViewType(position);

        // Always replaced by one of the three branches below, so a holder is never returned null.
        RecyclerView.ViewHolder holder = null;

        // Code 0 is the plain offer card, 1 the active-offer card, and any other value, which
        // getItemViewType only produces as 2 for history lists, the history row.
        if (viewType == 0) {
            View v = LayoutInflater.from(activity).inflate(
                    R.layout.offer_item,
                    parent, false);
            holder = new OfferViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(activity).inflate(
                    R.layout.active_offer_item, parent,
                    false);
            holder = new ActiveOfferViewHolder(v);
        } else {
            View v = LayoutInflater.from(activity).inflate(
                    R.layout.history_item,
                    parent, false);
            holder = new HistoryViewHolder(v);
        }
        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position) {

        // Fetched once here; the history branch reads offers.get(position) again, which is the
        // same list slot.
        final Campaign campaign = offers.get(position);

        // A null entry skips binding entirely, so a recycled holder keeps the content of whatever
        // row it showed before.
        if (campaign != null) {
            // Recomputed rather than read from the holder, so the branch taken follows the list
            // type and catalog state at bind time; each branch then checks the holder's class
            // before casting.
            int viewType = getItemViewType(position);

            // These three strings stay empty unless the campaign has a positive end time; every
            // later use of them is guarded by that same condition.
            String headerText = "";
            String date = "";
            final Content content = campaign.getContent();
            String expiringTime = "";
            // Only a positive end time produces expiry text. Otherwise headerText, date and
            // expiringTime stay empty, and the checks further down also need a positive end time.
            if (campaign.getEndTimeMillis() > 0) {
                // Localized template that the full expiry sentence in date is built from.
                headerText = activity.getResources().getString(
                        R.string.expired_in_days);

                // Remaining time from serverTime to the campaign's end time string, which is
                // parsed as an ISO-8601 timestamp with a literal Z.
                expiringTime = TimeConverter
                        .formatElapsedTimeLocalized(serverTime,
                                campaign.getEndTime(),
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", " ",
                                ",", activity);
                // String.format ignores arguments beyond the template's specifiers, so the
                // trailing empty string only matters if the resource has a second one. date is the
                // full sentence later handed to setSpannedText as the text to display.
                date = String.format(headerText, expiringTime,
                        "");
            }

            // Plain offer card: button style first, then title and sponsor area, then the date
            // line, then icon and texts. The order matters because the upcoming branch overrides
            // button text and state set by the earlier steps.
            if (viewType == 0) {
                // Null when the holder is of another class, in which case nothing on this card is
                // bound.
                final OfferViewHolder offerviewholder = (holder != null && holder instanceof OfferViewHolder) ? (OfferViewHolder) holder
                        : null;
                if (offerviewholder != null) {

                    // Every state is set explicitly because holders are recycled. A prompted
                    // campaign gets a disabled gray middle button; the other branch re-enables
                    // both buttons, which undoes the disabled gray countdown look that the
                    // upcoming branch may have left on a reused holder.
                    if (campaign.isPrompted()) {
                        offerviewholder.titleMiddleButton.setTextColor(Utils
                                .getColor(R.color.formatted_dummy_usage_color));
                        offerviewholder.titleMiddleButton.setEnabled(false);
                        offerviewholder.titleMiddleButton
                                .setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                        offerviewholder.titleMiddleButton.setAlpha(1f);
                    } else {
                        offerviewholder.titleMiddleButton.setTextColor(Utils
                                .getColor(R.color.white));
                        offerviewholder.titleMiddleButton.setEnabled(true);
                        offerviewholder.titleMiddleButton
                                .setBackgroundResource(R.drawable.rounded_bg);
                        offerviewholder.titleButton.setEnabled(true);
                        offerviewholder.titleButton
                                .setBackgroundResource(R.drawable.rounded_bg);
                    }

                    // Hidden by default and shown again only in the upcoming-availability branch,
                    // so a reused holder does not keep a divider from an earlier row.
                    offerviewholder.lineView.setVisibility(View.GONE);
                    // Reward campaigns put their reward label on the middle button and never show
                    // a sponsor; their expiry line is shown regardless of the list type.
                    if (campaign.isRewardCampaign()) {
                        offerviewholder.titleMiddleButton.setText(campaign
                                .getRewardDisplay());
                        offerviewholder.sponsoredByContainer
                                .setVisibility(View.GONE);
                        offerviewholder.titleButton.setVisibility(View.GONE);
                        offerviewholder.titleMiddleButton
                                .setVisibility(View.VISIBLE);
                        // Same positive end-time test as the one that filled expiringTime and
                        // date, so setSpannedText never receives the empty strings left for
                        // campaigns without an end time.
                        if (campaign.getEndTimeMillis() > 0l) {
                            String availableExpiresSt = Utils
                                    .getStringResource(R.string.expires_in)
                                    + " ";
                            availableExpiresSt = availableExpiresSt
                                    + expiringTime;
                            // The expires-in label plus remaining time is passed as the span
                            // measure and the formatted sentence as the visible text, with no
                            // status prefix.
                            setSpannedText(availableExpiresSt, date,
                                    offerviewholder.startDateText, "");
                        } else {
                            // Cleared explicitly so a reused holder does not show an older row's
                            // date.
                            offerviewholder.startDateText.setText("");
                        }
                    } else {

                        // Sponsored offers move the unit label to the title button and show the
                        // sponsor area. The display mode then picks name text, logo image, both,
                        // or, for any other mode, the unsponsored layout with the label back on
                        // the middle button.
                        if (campaign.hasSponsor()) {

                            offerviewholder.titleButton.setText(campaign
                                    .getUnitLabel());
                            offerviewholder.titleMiddleButton.setText("");
                            offerviewholder.sponsoredByContainer
                                    .setVisibility(View.VISIBLE);
                            offerviewholder.titleButton
                                    .setVisibility(View.VISIBLE);
                            offerviewholder.titleMiddleButton
                                    .setVisibility(View.GONE);
                            offerviewholder.sponsoredByText
                                    .setVisibility(View.VISIBLE);
                            offerviewholder.sponsoredLogoText
                                    .setVisibility(View.GONE);
                            // Name mode hides the logo view and shows the sponsor name;
                            // sponsoredLogoText was hidden just above so the other modes start
                            // from a known state.
                            if (campaign.getDisplayMode() == ReferralModels.BrandDisplayMode.NAME) {
                                offerviewholder.sponsoredLogoText
                                        .setVisibility(View.VISIBLE);
                                offerviewholder.sponsoredLogo
                                        .setVisibility(View.GONE);
                                offerviewholder.sponsoredLogoText
                                        .setText(campaign.getSponsorName());
                            } else if (campaign.getDisplayMode() == ReferralModels.BrandDisplayMode.LOGO) {
                                // The logo URL's <type> placeholder is replaced with medium before
                                // ImageCache loads it into the logo view; the same substitution is
                                // used for every remote image in this adapter.
                                ImageCache.loadImage(campaign.getSponsorLogo().replace("<type>", "medium"),
                                        offerviewholder.sponsoredLogo);
                                offerviewholder.sponsoredLogo
                                        .setVisibility(View.VISIBLE);
                                offerviewholder.sponsoredLogoText
                                        .setVisibility(View.GONE);
                            } else if (campaign.getDisplayMode() == ReferralModels.BrandDisplayMode.BOTH) {
                                offerviewholder.sponsoredLogo
                                        .setVisibility(View.VISIBLE);
                                offerviewholder.sponsoredLogoText
                                        .setVisibility(View.VISIBLE);
                                offerviewholder.sponsoredLogoText
                                        .setText(campaign.getSponsorName());
                                ImageCache.loadImage(campaign.getSponsorLogo().replace("<type>", "medium"),
                                        offerviewholder.sponsoredLogo);
                            } else {
                                // Unknown display mode: the row falls back to the unsponsored
                                // layout and clears the title button text, so stale text from a
                                // reused holder cannot reappear if that button is shown later.
                                offerviewholder.sponsoredByContainer
                                        .setVisibility(View.GONE);
                                offerviewholder.titleButton
                                        .setVisibility(View.GONE);
                                offerviewholder.titleMiddleButton
                                        .setVisibility(View.VISIBLE);
                                offerviewholder.sponsoredByText
                                        .setVisibility(View.GONE);
                                offerviewholder.titleButton.setText("");
                                offerviewholder.titleMiddleButton
                                        .setText(campaign.getUnitLabel());
                            }

                        } else {
                            // No sponsor: the unit label sits on the middle button, and the title
                            // button and sponsor area are hidden.
                            offerviewholder.titleMiddleButton.setText(campaign
                                    .getUnitLabel());
                            offerviewholder.titleButton
                                    .setVisibility(View.GONE);
                            offerviewholder.sponsoredByContainer
                                    .setVisibility(View.GONE);
                            offerviewholder.titleMiddleButton
                                    .setVisibility(View.VISIBLE);

                        }

                        // The current list, and favourites the catalog does not report as
                        // upcoming, show the expiry line. Every other case, including upcoming
                        // favourites and any other list type that reaches this card, shows when
                        // the offer becomes available.
                        if (listType == Utils.ListType.CURRENT) {
                            if (campaign.getEndTimeMillis() > 0l) {
                                String availableExpiresSt = Utils
                                        .getStringResource(R.string.expires_in)
                                        + " ";
                                availableExpiresSt = availableExpiresSt
                                        + expiringTime;
                                setSpannedText(availableExpiresSt, date,
                                        offerviewholder.startDateText, "");
                            } else {
                                offerviewholder.startDateText.setText("");
                            }
                        } else if (listType == Utils.ListType.MYFAV
                                && !offerFilter.isUpcoming(campaign)) {
                            // Same expiry handling as the current list, repeated for favourites
                            // that are already live.
                            if (campaign.getEndTimeMillis() > 0l) {
                                String availableExpiresSt = Utils
                                        .getStringResource(R.string.expires_in)
                                        + " ";
                                availableExpiresSt = availableExpiresSt
                                        + expiringTime;
                                setSpannedText(availableExpiresSt, date,
                                        offerviewholder.startDateText, "");
                            } else {
                                offerviewholder.startDateText.setText("");
                            }
                        } else {
                            // Upcoming offers show the divider and an availability line; with a
                            // start time they also show a disabled live-in countdown on whichever
                            // title button is visible.
                            offerviewholder.lineView
                                    .setVisibility(View.VISIBLE);
                            // Label that both availability variants start with; its length bounds
                            // the styling span in each.
                            String availableSt = Utils
                                    .getStringResource(R.string.available);
                            String availableExpiresSt = "";
                            // Without a start time only the bold available label is shown, and the
                            // buttons keep the enabled state set above.
                            if (!TextUtils.isEmpty(campaign.getStartTime())) {
                                // The start time is reformatted from the ISO pattern to the output
                                // pattern, where two single quotes print a literal apostrophe
                                // before the two-digit year.
                                availableExpiresSt = availableSt
                                        + " "
                                        + TimeConverter
                                        .getParsedTimeFormatted(
                                                campaign.getStartTime(),
                                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                                "d MMM''yy, h:mma",
                                                false, false);
                                SpannableStringBuilder word = new SpannableStringBuilder(
                                        availableExpiresSt);

                                // Only the label part gets the highlight typeface: if the label is
                                // 9 characters the span covers indices 0 to 8, and the formatted
                                // start date after the space keeps the normal font.
                                word.setSpan(new CustomTypefaceSpan("",
                                                FontProvider.highlightTypeface),
                                        0, availableSt.length(),
                                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                offerviewholder.startDateText.setText(word);

                                // Countdown from serverTime to the start time, formatted into the
                                // live_in resource; this text replaces the button label set
                                // earlier in the bind.
                                String live_inSTlong = String.format(
                                        Utils
                                                .getStringResource(R.string.live_in),
                                        TimeConverter
                                                .formatElapsedTime(
                                                        serverTime,
                                                        campaign.getStartTime(),
                                                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                                        " "));

                                // The countdown goes on whichever button the sponsor logic left
                                // visible, the title button for sponsored offers with a known
                                // display mode and the middle button otherwise. That button is
                                // disabled and grayed so it cannot be tapped before the offer is
                                // live.
                                if (offerviewholder.titleButton.getVisibility() == View.VISIBLE) {
                                    offerviewholder.titleButton
                                            .setText(live_inSTlong);
                                    offerviewholder.titleButton
                                            .setEnabled(false);
                                    offerviewholder.titleButton
                                            .setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                                    offerviewholder.titleButton
                                            .setAlpha(1f);
                                } else {
                                    offerviewholder.titleMiddleButton
                                            .setText(live_inSTlong);
                                    offerviewholder.titleMiddleButton
                                            .setEnabled(false);
                                    offerviewholder.titleMiddleButton
                                            .setBackgroundResource(R.drawable.shape_rounded_corner_gray);
                                    offerviewholder.titleMiddleButton
                                            .setAlpha(1f);
                                }

                            } else {
                                // Bold span over the whole label, since no date follows it.
                                SpannableStringBuilder wordtoSpan = new SpannableStringBuilder(
                                        availableSt);
                                wordtoSpan.setSpan(
                                        new StyleSpan(Typeface.BOLD),
                                        0,
                                        availableSt.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                offerviewholder.startDateText
                                        .setText(wordtoSpan);
                            }
                        }
                    }

                    // Icon, name and category are only updated when the campaign has content;
                    // otherwise a reused holder keeps its previous values.
                    if (content != null) {
                        // Prompted campaigns resolve their icon URL to a bundled drawable resource
                        // id and stretch it to fill the view; all others load a medium-size remote
                        // image, center-cropped.
                        if (campaign.isPrompted()) {
                            offerviewholder.image
                                    .setScaleType(ImageView.ScaleType.FIT_XY);
                            offerviewholder.image
                                    .setImageResource(Utils
                                            .getDrawableResourceId(campaign
                                                    .getContent().getIconUrl()));
                        } else {
                            offerviewholder.image
                                    .setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ImageCache.loadImage(content.getIconUrl().replace("<type>", "medium"),
                                    offerviewholder.image);
                        }
                        offerviewholder.appName.setText(content.getName());
                        offerviewholder.appCategory.setText(content
                                .getDisplayName());

                    }

                    // The row position is stored under the whole_item tag key, and a fresh
                    // listener carrying this campaign is built on every bind, so after recycling
                    // the click handler refers to this row rather than the previous one.
                    offerviewholder.offersContainer.setTag(
                            R.id.whole_item,
                            position);
                    offerviewholder.offersContainer
                            .setOnClickListener(new OfferDetailClickListener(
                                    this, campaign));
                    // Fonts are reapplied on every bind from FontProvider's shared typefaces,
                    // including on views hidden in this row.
                    offerviewholder.appName.setTypeface(FontProvider.bodyTypeface);
                    offerviewholder.appCategory.setTypeface(FontProvider.bodyTypeface);

                    offerviewholder.startDateText.setTypeface(FontProvider.bodyTypeface);
                    offerviewholder.sponsoredByText.setTypeface(FontProvider.sponsorTypeface);
                    offerviewholder.sponsoredLogoText.setTypeface(FontProvider.bodyTypeface);
                    offerviewholder.titleButton.setTypeface(FontProvider.buttonTypeface);
                    offerviewholder.titleMiddleButton.setTypeface(FontProvider.buttonTypeface);
                }
            } else if (viewType == 1) {
                // Active-offer card: reward campaigns report progress toward a threshold according
                // to their conversion model, other campaigns report usage against a quota, and
                // both end with the icon, listeners and fonts.
                final ActiveOfferViewHolder activeofferviewholder = (holder != null && holder instanceof ActiveOfferViewHolder) ? (ActiveOfferViewHolder) holder
                        : null;

                if (activeofferviewholder != null) {

                    // Text for the date-and-data line; it stays empty for reward conversion models
                    // other than the three handled below.
                    String usageStatisticText = "";

                    // Reward campaigns always use the button without a sponsor and hide the
                    // sponsor area; that button's label and state come from updateActionButton at
                    // the end of this branch.
                    if (campaign.isRewardCampaign()) {
                        activeofferviewholder.sponsoredByContainer
                                .setVisibility(View.GONE);
                        activeofferviewholder.claimAndInstallButton
                                .setVisibility(View.GONE);
                        activeofferviewholder.claimWithoutSponsorButton
                                .setVisibility(View.VISIBLE);

                        // Emptiness of this value later decides between the statistics text and
                        // the expiry sentence.
                        String endTime = "";

                        // CPA rewards have no measurable progress, so the statistics container is
                        // hidden and the line reads pending in orange.
                        if (campaign.getConversionModel() == RewardCompletionTracker.RewardType.CPA) {
                            activeofferviewholder.usesStatisticContainer
                                    .setVisibility(View.GONE);
                            usageStatisticText = activity
                                    .getResources()
                                    .getString(
                                            R.string.pending);
                            activeofferviewholder.dateAndDataText.setTextColor(activity
                                    .getResources()
                                    .getColor(R.color.orange));
                        } else if (campaign.getConversionModel() == RewardCompletionTracker.RewardType.CPA_DATA) {
                            // CPA_DATA: the completed amount is formatted as a byte size and shown
                            // against the threshold label as value/threshold, in black.
                            ByteScale.FormattedNumber b = ByteScale.format(
                                    campaign.getCompletedAmount(), null,
                                    true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                            usageStatisticText = b.getValue()
                                    + "/" + campaign.getThresholdLabel();
                            activeofferviewholder.dateAndDataText.setTextColor(activity
                                    .getResources()
                                    .getColor(R.color.black));

                        } else if (campaign.getConversionModel() == RewardCompletionTracker.RewardType.CPA_TIME) {
                            // CPA_TIME: the completed amount is formatted as a localized duration.
                            // When formatting yields an empty string it is replaced with a
                            // zero-seconds label, so the line never starts with a bare slash.
                            String elapsedTime = TimeConverter
                                    .formatDurationLocalized(
                                            campaign.getCompletedAmount(), " ",
                                            " ", context);
                            if (elapsedTime.length() == 0) {
                                elapsedTime = "0 "
                                        + Utils
                                        .getStringResource(R.string.second);
                            }

                            usageStatisticText = elapsedTime
                                    + "/" + campaign.getThresholdLabel();
                            activeofferviewholder.dateAndDataText.setTextColor(activity
                                    .getResources()
                                    .getColor(R.color.black));
                        }

                        // CPA rows show only the pending text. The other models build an ends
                        // label and then branch on whether the campaign's app is installed on the
                        // device.
                        if (campaign.getConversionModel() == RewardCompletionTracker.RewardType.CPA) {
                            activeofferviewholder.dateAndDataText
                                    .setText(usageStatisticText);
                        } else {
                            // Without a positive end time (-1 means no end) no "ends" text is built.
                            if (campaign.getEndTimeMillis() <= 0) {
                                endTime = "";
                            } else {
                                // The ends label is only tested for emptiness below; the visible
                                // expiry text comes from expiringTime and date computed at the top
                                // of the bind.
                                endTime = Utils
                                        .getStringResource(R.string.ends)
                                        + Utils
                                        .getStringResource(R.string.space)
                                        + TimeConverter
                                        .getTimeFromMillis(
                                                campaign.getEndTimeMillis(),
                                                "d MMM''yy, h:mma", false, false);
                            }
                            // Not installed: the line shows pending, plus the expiry sentence on a
                            // second line when there is an end time, and the progress container is
                            // hidden. Installed: the progress bar and statistics are shown.
                            if (!Utils.isPackageInstalled(activity, campaign
                                    .getContent().getPackageName())) {
                                String pending = Utils
                                        .getStringResource(R.string.pending);

                                // Without an end time the whole pending word is coloured orange
                                // and nothing follows it.
                                if (TextUtils.isEmpty(endTime)) {
                                    SpannableString span = new SpannableString(
                                            pending);
                                    span.setSpan(
                                            new ForegroundColorSpan(
                                                    Utils
                                                            .getColor(R.color.orange)),
                                            0, pending.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    activeofferviewholder.dateAndDataText
                                            .setText(span);
                                } else {
                                    // The visible text is pending, a newline and the expiry
                                    // sentence; the span measure is pending, a newline and the
                                    // expires-in prefix. With pending as statusText the highlight
                                    // font skips the pending word: if pending is 7 characters and
                                    // the prefix 25, the font spans indices 7 to 24 and the orange
                                    // colour 0 to 24.
                                    String pendingWithDate = pending + "\n" + date;

                                    String availableExpiresSt = pending
                                            + "\n"
                                            + Utils
                                            .getStringResource(R.string.expires_in)
                                            + " ";

                                    availableExpiresSt = availableExpiresSt
                                            + expiringTime;

                                    setSpannedText(availableExpiresSt, pendingWithDate,
                                            activeofferviewholder.dateAndDataText, pending);
                                }
                                // The position tag is set in both branches so the container always
                                // carries the current row's position, even while hidden.
                                activeofferviewholder.usesStatisticContainer
                                        .setTag(position);
                                activeofferviewholder.usesStatisticContainer
                                        .setVisibility(View.GONE);
                            } else {
                                activeofferviewholder.usesStatisticContainer
                                        .setTag(position);
                                activeofferviewholder.usesStatisticContainer
                                        .setVisibility(View.VISIBLE);

                                // Integer percentage with truncation, computed the same way as the
                                // non-reward branch, and 0 for a threshold of 0. For example, 45
                                // of 200 gives 22.
                                int percentage = (int) ((campaign.getThreshold() != 0) ? (campaign
                                        .getCompletedAmount() * 100 / campaign.getThreshold()) : 0);
                                // The percentage fills the bar, which setProgress rescales to a
                                // maximum of 100 on each call.
                                setProgress(
                                        activeofferviewholder.usageProgress,
                                        percentage);
                                // Without an end time the statistics text is shown; with one, the
                                // expiry sentence replaces it.
                                if (TextUtils.isEmpty(endTime)) {
                                    activeofferviewholder.dateAndDataText
                                            .setText(usageStatisticText);
                                } else {
                                    String availableExpiresSt = Utils
                                            .getStringResource(R.string.expires_in) + " ";
                                    availableExpiresSt = availableExpiresSt + expiringTime;
                                    setSpannedText(availableExpiresSt, date,
                                            activeofferviewholder.dateAndDataText, "");
                                }
                            }
                        }
                        // Applied to every reward campaign regardless of conversion model, after
                        // the line text has been set.
                        updateActionButton(
                                activeofferviewholder.claimWithoutSponsorButton,
                                campaign);
                    } else {
                        // Non-reward campaigns: sponsored ones use the claim-and-install button
                        // and the sponsor area, unsponsored ones the button without a sponsor;
                        // both get their label and state from updateOpenButton.
                        if (campaign.hasSponsor()) {
                            activeofferviewholder.sponsoredByContainer
                                    .setVisibility(View.VISIBLE);
                            activeofferviewholder.claimAndInstallButton
                                    .setVisibility(View.VISIBLE);

                            activeofferviewholder.claimWithoutSponsorButton
                                    .setVisibility(View.GONE);

                            updateOpenButton(
                                    activeofferviewholder.claimAndInstallButton,
                                    campaign);
                            activeofferviewholder.sponsoredByContainer
                                    .setVisibility(View.VISIBLE);
                            activeofferviewholder.sponsoredByText
                                    .setVisibility(View.VISIBLE);
                            activeofferviewholder.sponsoredLogoText
                                    .setVisibility(View.GONE);
                            // Same name, logo and both handling as on the plain offer card; an
                            // unknown mode hides the whole sponsor area but keeps the
                            // claim-and-install button.
                            if (campaign.getDisplayMode() == ReferralModels.BrandDisplayMode.NAME) {
                                activeofferviewholder.sponsoredLogoText
                                        .setVisibility(View.VISIBLE);
                                activeofferviewholder.sponsoredLogo
                                        .setVisibility(View.GONE);
                                activeofferviewholder.sponsoredLogoText
                                        .setText(campaign.getSponsorName());
                            } else if (campaign.getDisplayMode() == ReferralModels.BrandDisplayMode.LOGO) {
                                ImageCache.loadImage(campaign
                                                        .getSponsorLogo()
                                                        .replace(
                                                                "<type>",
                                                                "medium"),
                                        activeofferviewholder.sponsoredLogo);
                                activeofferviewholder.sponsoredLogo
                                        .setVisibility(View.VISIBLE);
                                activeofferviewholder.sponsoredLogoText
                                        .setVisibility(View.GONE);
                            } else if (campaign.getDisplayMode() == ReferralModels.BrandDisplayMode.BOTH) {
                                activeofferviewholder.sponsoredLogo
                                        .setVisibility(View.VISIBLE);
                                activeofferviewholder.sponsoredLogoText
                                        .setVisibility(View.VISIBLE);
                                activeofferviewholder.sponsoredLogoText
                                        .setText(campaign.getSponsorName());
                                ImageCache.loadImage(campaign
                                                        .getSponsorLogo()
                                                        .replace(
                                                                "<type>",
                                                                "medium"),
                                        activeofferviewholder.sponsoredLogo);
                            } else {
                                activeofferviewholder.sponsoredByContainer
                                        .setVisibility(View.GONE);
                                activeofferviewholder.sponsoredByText
                                        .setVisibility(View.GONE);
                            }
                        } else {
                            activeofferviewholder.sponsoredByContainer
                                    .setVisibility(View.GONE);
                            activeofferviewholder.claimAndInstallButton
                                    .setVisibility(View.GONE);
                            activeofferviewholder.claimWithoutSponsorButton
                                    .setVisibility(View.VISIBLE);
                            // The unsponsored row still styles its single visible button through
                            // updateOpenButton, so claimed and limit-reached states look the same
                            // with or without a sponsor.
                            updateOpenButton(
                                    activeofferviewholder.claimWithoutSponsorButton,
                                    campaign);
                            activeofferviewholder.sponsoredByText
                                    .setVisibility(View.GONE);
                        }

                        // Reset to black because the reward CPA branch colours this view orange
                        // and the holder may be reused.
                        activeofferviewholder.dateAndDataText
                                .setTextColor(activity.getResources().getColor(
                                        R.color.black));

                        // Percentage of the quota used, truncated to an int, and 0 when the quota
                        // is 0; for example 300 used of 1000 gives 30. A quota of -1, treated
                        // below as unlimited, gives a negative value, which ProgressBar holds at
                        // its minimum.
                        int percentage = (int) ((campaign.getUsage() != 0) ? (campaign
                                .getCurrentUsage() * 100 / campaign.getUsage())
                                : 0);
                        // Non-reward rows always show the progress container, unlike reward rows
                        // whose app is not installed.
                        activeofferviewholder.usesStatisticContainer
                                .setTag(position);
                        activeofferviewholder.usesStatisticContainer
                                .setVisibility(View.VISIBLE);
                        setProgress(activeofferviewholder.usageProgress,
                                percentage);
                        ByteScale.FormattedNumber b = ByteScale.format(
                                campaign.getCurrentUsage(), null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                        // A quota of -1 is written as the unlimited label; any other quota uses
                        // its formatted usage label.
                        if (campaign.getUsage() == -1) {
                            usageStatisticText = b.getValue()
                                    + "/" + resources.getString(R.string.unlimited);
                        } else {
                            usageStatisticText = b.getValue()
                                    + "/" + campaign.getUsageLabelFormatted();
                        }

                        // The visible line is the expiry sentence when there is an end time and
                        // empty otherwise.
                        if (campaign.getEndTimeMillis() > 0) {
                            String availableExpiresSt = Utils
                                    .getStringResource(R.string.expires_in) + " ";
                            availableExpiresSt = availableExpiresSt + expiringTime;
                            setSpannedText(availableExpiresSt, date,
                                    activeofferviewholder.dateAndDataText, "");
                        } else {
                            activeofferviewholder.dateAndDataText.setText("");
                        }

                    }

                    // Icon, name and category come from content when present; a reused holder
                    // keeps older values if it is null.
                    if (content != null) {
                        ImageCache.loadImage(content.getIconUrl().replace("<type>", "medium"),
                                activeofferviewholder.image);
                        activeofferviewholder.appName.setText(content.getName());
                        activeofferviewholder.appCategory.setText(content
                                .getDisplayName());

                    }

                    // Both listeners receive only the adapter, so the position tags set here and
                    // on the statistics container are the only per-row data attached to these
                    // views.
                    activeofferviewholder.infoLogo.setTag(position);
                    activeofferviewholder.infoLogo
                            .setOnClickListener(new OfferItemClickListener(this));
                    // Same whole_item tag key as on the plain offer card, so the position sits in
                    // the same place on both card types.
                    activeofferviewholder.offersContainer.setTag(
                            R.id.whole_item,
                            position);
                    activeofferviewholder.offersContainer
                            .setOnClickListener(new OfferActionClickListener(this));
                    // Fonts are reapplied on every bind, including on views hidden in this row.
                    activeofferviewholder.sponsoredByText
                            .setTypeface(FontProvider.sponsorTypeface);
                    activeofferviewholder.dateAndDataText
                            .setTypeface(FontProvider.bodyTypeface);
                    activeofferviewholder.appCategory
                            .setTypeface(FontProvider.bodyTypeface);
                    activeofferviewholder.usedText.setTypeface(FontProvider.highlightTypeface);
                    activeofferviewholder.appName.setTypeface(FontProvider.highlightTypeface);
                    activeofferviewholder.sponsoredLogoText
                            .setTypeface(FontProvider.bodyTypeface);
                    activeofferviewholder.usesStatisticText
                            .setTypeface(FontProvider.bodyTypeface);
                    activeofferviewholder.claimAndInstallButton
                            .setTypeface(FontProvider.buttonTypeface);
                    activeofferviewholder.claimWithoutSponsorButton
                            .setTypeface(FontProvider.buttonTypeface);

                }

            } else {
                // History row: the campaign's flags pick one of three shapes, a section heading, a
                // bare divider, or an app entry with plan, status and date.
                final HistoryViewHolder historyviewholder = (holder != null && holder instanceof HistoryViewHolder) ? (HistoryViewHolder) holder
                        : null;
                if (historyviewholder != null) {

                    // Redeemable entries become headings, pending or recent history in orange;
                    // limited entries only draw a divider; everything else is an app entry. The
                    // flags are checked in that order, so an entry that is both redeemable and
                    // limited is a heading.
                    if (offers.get(position).isRedeemable()) {
                        if (offers.get(position).isPending()) {
                            historyviewholder.headingText.setText(resources
                                    .getString(R.string.pending));
                            historyviewholder.headingText.setTextColor(resources
                                    .getColor(R.color.orange));
                        } else {
                            historyviewholder.headingText.setText(resources
                                    .getString(R.string.recent_history));
                            historyviewholder.headingText.setTextColor(resources
                                    .getColor(R.color.orange));
                        }

                        // Heading rows hide the app entry and the divider; each shape sets all
                        // three views so a reused holder cannot mix shapes.
                        historyviewholder.headingText.setVisibility(View.VISIBLE);
                        historyviewholder.appNameContainer
                                .setVisibility(View.GONE);
                        historyviewholder.dividerLine.setVisibility(View.GONE);
                    } else if (offers.get(position).isLimited()) {
                        historyviewholder.headingText.setVisibility(View.GONE);
                        historyviewholder.appNameContainer
                                .setVisibility(View.GONE);
                        historyviewholder.dividerLine.setVisibility(View.VISIBLE);
                    } else {

                        historyviewholder.dividerLine.setVisibility(View.GONE);
                        historyviewholder.headingText.setVisibility(View.GONE);
                        historyviewholder.appNameContainer
                                .setVisibility(View.VISIBLE);
                        historyviewholder.appNameText
                                .setText(offers.get(position).getContent()
                                        .getName());
                        // The date column's source is chosen together with the status label; it
                        // may end up null, which clears the date below.
                        String endTime;

                        // Checked in order, so the first matching state wins: processed rewards
                        // show earned with the redeemed date, then reward campaigns by limit,
                        // pending and top-up, then claimed, auto-claimed and exhausted campaigns,
                        // and finally a usage-label fallback dated by the end time.
                        if (offers.get(position).isProcessed()) {
                            historyviewholder.planText.setText(offers.get(position).getRewardLabel());
                            historyviewholder.pendingStatusText.setText(resources
                                    .getString(R.string.earned));
                            endTime = offers.get(position).getRedeemedOn();
                        } else if (offers.get(position).isRewardCampaign()) {
                            // A reward campaign that reached its limit counts as expired even if
                            // it is also pending, because this check comes first.
                            if (offers.get(position).isLimitReached()) {
                                historyviewholder.planText.setText(offers.get(position).getRewardLabel());
                                historyviewholder.pendingStatusText.setText(resources
                                        .getString(R.string.expired));
                                endTime = offers.get(position).getEndTime();
                            } else if (offers.get(position).isPending()) {
                                historyviewholder.planText.setText(offers.get(position).getRewardLabel());
                                historyviewholder.pendingStatusText.setText(resources
                                        .getString(R.string.pending));
                                endTime = offers.get(position).getClaimedOn();
                            } else if (offers.get(position).isTopup()) {
                                historyviewholder.planText.setText(offers.get(position).getRewardLabel());
                                historyviewholder.pendingStatusText.setText(resources
                                        .getString(R.string.completed));
                                endTime = offers.get(position).getRewardedOn();
                            } else {
                                // A reward campaign in none of the listed states gets no date, and
                                // the status and plan texts are cleared.
                                historyviewholder.planText.setText("");
                                historyviewholder.pendingStatusText.setText("");
                                endTime = null;
                            }

                        } else if (offers.get(position).isClaimed()) {
                            // Non-reward entries show the formatted usage label as their plan,
                            // where reward entries show the reward label.
                            historyviewholder.planText.setText(offers.get(position)
                                    .getUsageLabelFormatted());

                            historyviewholder.pendingStatusText
                                    .setText(resources
                                            .getString(R.string.claimed));
                            endTime = offers.get(position).getClaimedOn();
                        } else if (offers.get(position).isAutoClaimed()) {
                            historyviewholder.planText.setText(offers.get(position)
                                    .getUsageLabelFormatted());

                            historyviewholder.pendingStatusText
                                    .setText(resources
                                            .getString(R.string.claimed));
                            endTime = offers.get(position).getClaimedOn();
                        } else if (offers.get(position).isExhausted()) {
                            historyviewholder.planText.setText(offers.get(position)
                                    .getUsageLabelFormatted());

                            historyviewholder.pendingStatusText
                                    .setText(resources
                                            .getString(R.string.expired));
                            endTime = offers.get(position).getEndTime();
                        } else {
                            // Fallback for campaigns in none of the earlier states: usage label as
                            // the plan and the date column taken from the end time.
                            historyviewholder.planText.setText(offers.get(position)
                                    .getUsageLabelFormatted());
                            if (offers.get(position).isExhausted()) {
                                if (offers.get(position).getExhaustionType() == UsageEvent.ExhaustionType.TIME) {
                                    historyviewholder.pendingStatusText.setText(resources
                                            .getString(R.string.expired));
                                } else {
                                    historyviewholder.pendingStatusText.setText(resources
                                            .getString(R.string.completed));
                                }
                            } else {
                                historyviewholder.pendingStatusText.setText("");
                            }
                            endTime = offers.get(position).getEndTime();
                        }

                        // Null and empty dates both clear the column; otherwise the ISO timestamp
                        // is reformatted to day, short month and two-digit year, the doubled quote
                        // printing an apostrophe.
                        if (TextUtils.isEmpty(endTime)) {
                            historyviewholder.dateText.setText("");
                        } else {
                            String parsedDate = TimeConverter
                                    .getParsedTimeFormatted(endTime,
                                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                            "d MMM''yy", false, false);
                            historyviewholder.dateText.setText(parsedDate);
                        }

                        // The info icon appears only for pending entries below their limit;
                        // INVISIBLE rather than GONE keeps its space so rows stay aligned.
                        if (campaign.isPending() && !campaign.isLimitReached()) {
                            historyviewholder.infoImage
                                    .setVisibility(View.VISIBLE);
                        } else {
                            historyviewholder.infoImage
                                    .setVisibility(View.INVISIBLE);
                        }
                        // A fresh listener with this campaign is attached on each bind so a
                        // recycled icon does not refer to an older row.
                        historyviewholder.infoImage.setTag(position);
                        historyviewholder.infoImage
                                .setOnClickListener(new HistoryItemClickListener(
                                        this, campaign));

                    }
                    // These run for heading and divider rows too, since they sit outside the flag
                    // checks but inside the holder check.
                    historyviewholder.headingText.setTypeface(FontProvider.bodyTypeface);
                    historyviewholder.appNameText.setTypeface(FontProvider.buttonTypeface);
                    historyviewholder.dateText.setTypeface(FontProvider.detailTypeface);

                    historyviewholder.planText.setTypeface(FontProvider.detailTypeface);

                    historyviewholder.pendingStatusText.setTypeface(FontProvider.detailTypeface);

                }
            }
        }

    }

    /**
     * Sets the reward button from the campaign flags in priority order: limit reached gives a
     * disabled gray expired button; pending gives open in green when the app is installed, or
     * install otherwise; top-up gives a disabled gray completed button; anything else, including a
     * null campaign, gives an enabled install button. Each label goes through initial-caps
     * formatting.
     */
    private void updateActionButton(Button actionButton, Campaign campaign) {
        if (campaign != null && campaign.isLimitReached()) {
            actionButton.setEnabled(false);
            actionButton.setAlpha(1f);
            actionButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            String str = Utils
                    .getStringResource(R.string.expired_button_gray_text);
            str = CaseFormatter.applyCase(str,
                    CaseFormatter.CaseMode.INITAL_CAPS_CASE);
            actionButton.setText(str);
        } else if (campaign != null && campaign.isPending()) {
            // Install state is checked at bind time, so the label only changes when the row is
            // rebound, for example after refresh.
            if (Utils.isPackageInstalled(activity, campaign.getContent()
                    .getPackageName())) {
                actionButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
                String opentext = Utils
                        .getStringResource(R.string.open);
                opentext = CaseFormatter.applyCase(opentext,
                        CaseFormatter.CaseMode.INITAL_CAPS_CASE);
                actionButton.setText(opentext);
            } else {
                actionButton.setBackgroundResource(R.drawable.rounded_bg);
                String opentext = Utils
                        .getStringResource(R.string.install_text);
                opentext = CaseFormatter.applyCase(opentext,
                        CaseFormatter.CaseMode.INITAL_CAPS_CASE);
                actionButton.setText(opentext);
            }
            actionButton.setEnabled(true);
        } else if (campaign != null && campaign.isTopup()) {
            actionButton.setEnabled(false);
            actionButton.setAlpha(1f);
            actionButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            String str = Utils
                    .getStringResource(R.string.completed);
            str = CaseFormatter.applyCase(str,
                    CaseFormatter.CaseMode.INITAL_CAPS_CASE);
            actionButton.setText(str);
        } else {
            actionButton.setEnabled(true);
            actionButton.setBackgroundResource(R.drawable.rounded_bg);
            String opentext = Utils
                    .getStringResource(R.string.install_text);
            opentext = CaseFormatter.applyCase(opentext,
                    CaseFormatter.CaseMode.INITAL_CAPS_CASE);
            actionButton.setText(opentext);
        }

    }

    /**
     * Sets a non-reward button: claimed gives an enabled green open button, limit reached a
     * disabled gray expired button, and anything else, including null, an enabled button with the
     * active label. Claimed wins over limit reached because it is checked first, and alpha is
     * reset to 1 in every branch.
     */
    private void updateOpenButton(Button actionButton, Campaign campaign) {

        if (campaign != null && campaign.isClaimed()) {
            actionButton.setEnabled(true);
            actionButton.setBackgroundResource(R.drawable.shape_rounded_corner_green);
            actionButton.setAlpha(1f);
            String btn_text_open = Utils
                    .getStringResource(R.string.open);
            btn_text_open = CaseFormatter.applyCase(btn_text_open,
                    CaseFormatter.CaseMode.INITAL_CAPS_CASE);
            actionButton.setText(btn_text_open);

        } else if (campaign != null && campaign.isLimitReached()) {
            actionButton.setEnabled(false);
            actionButton.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
            actionButton.setAlpha(1f);
            String btn_text_expired = Utils
                    .getStringResource(R.string.expired_button_gray_text);
            btn_text_expired = CaseFormatter.applyCase(btn_text_expired,
                    CaseFormatter.CaseMode.INITAL_CAPS_CASE);
            actionButton.setText(btn_text_expired);
        } else {
            actionButton.setEnabled(true);
            actionButton.setBackgroundResource(R.drawable.rounded_bg);
            actionButton.setAlpha(1f);
            String btn_text_open = Utils
                    .getStringResource(R.string.active_button_orange_text);
            btn_text_open = CaseFormatter.applyCase(btn_text_open,
                    CaseFormatter.CaseMode.INITAL_CAPS_CASE);
            actionButton.setText(btn_text_open);
        }
    }

    /**
     * Sets the maximum before the progress so a value from 0 to 100 fills the bar proportionally;
     * values outside that range are clamped by ProgressBar.
     */
    private void setProgress(ProgressBar appUsageProgressBar, int percentage) {
        appUsageProgressBar.setMax(100);
        appUsageProgressBar.setProgress(percentage);
    }

    /**
     * Puts combined into tv with spans whose ends are measured on date, not on combined. Callers
     * pass the expires-in label plus remaining time as date and the formatted expiry sentence as
     * combined. combined must be at least as long as date, since setSpan throws
     * IndexOutOfBoundsException when an end index passes the text length.
     */
    private void setSpannedText(String date, String combined, TextView tv,
                                String statusText) {
        Spannable spannedDate = new SpannableString(combined);

        // Starts at the end of statusText, so with an empty statusText the whole measured prefix
        // gets the highlight font.
        spannedDate.setSpan(new CustomTypefaceSpan("",
                        FontProvider.highlightTypeface), statusText.length(), date.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The colour span starts at 0 regardless of statusText, so a leading status word such as
        // pending is orange too.
        spannedDate.setSpan(
                new ForegroundColorSpan(Utils
                        .getColor(R.color.orange)), 0,
                date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannedDate);
    }

    /**
     * Maps the list type to a layout code: active lists 1, history lists 2, favourites 1 when the
     * catalog reports the campaign exhausted and 0 otherwise, every other type 0. Recording the
     * position lets onCreateViewHolder recover the type, because RecyclerView asks for a
     * position's type just before creating a holder for it.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 1;
        lastPosition = position;
        switch (listType) {

            case ACTIVE:
                break;
            case HISTORY:
                viewType = 2;
                break;
            case MYFAV:
                // Only the favourites case logs the position and consults the catalog per item,
                // which makes its layout depend on current catalog state.
                Logger.log("CategoryOffersListAdapter",
                        "position: " + position);
                viewType = offerFilter.onExhausted(offers.get(position)) ? 1 : 0;
                break;
            default:
                viewType = 0;
                break;
        }
        return viewType;

    }

    /**
     * Sends an in-app launch event to two destinations and updates the dialog flags, but only when
     * the package is installed; otherwise nothing happens.
     */
    void trackLaunch(String packageName, int campaignId, int appId) {
        if (AppUtils.isPackageInstalled(packageName,
                activity)) {

            // Two maps because the destinations receive different fields.
            Map<String, Object> properties = new HashMap<String, Object>();
            Map<String, Object> clevertapProperties = new HashMap<String, Object>();

            {
                properties.put(EventTracker.EventKey.campaignId.toString(),
                        String.valueOf(campaignId));
                properties.put(EventTracker.EventKey.appId.toString(),
                        String.valueOf(appId));
                properties.put(EventTracker.EventKey.packageName.toString(),
                        packageName);

                // putAll must run before remove: the second destination keeps the package name,
                // while the first receives only the campaign and app ids, both as strings.
                clevertapProperties.putAll(properties);
                properties.remove(EventTracker.EventKey.packageName.toString());
                // Tracker looked up at call time; both events use the same event type and differ
                // only in properties and destination.
                EventTracker service = ServiceLocator.get(EventTracker.class);
                service.trackEvent(
                        EventTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP, properties,
                        EventEnums.Destination.Freeway);
                service.trackEvent(
                        EventTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP,
                        clevertapProperties,
                        EventEnums.Destination.CleverTap);

                // The flags change only after both events are sent and only for installed
                // packages, since this block sits inside that check.
                Utils.DialogFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);
                Utils.DialogFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(true);

            }
        }
    }

    /**
     * Listener callback with an empty body, so results delivered here have no effect on the
     * adapter.
     */
    @Override
    public void onResult(String result) {

    }

    /**
     * Shows the roaming_hazard layout as a long toast centred vertically; inflating with a null
     * parent means the layout root's own layout parameters are not applied.
     */
    final void showRoamingHazard() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View roamingHazardView = inflater.inflate(R.layout.roaming_hazard, null, false);
        Toast roamingHazardToast = new Toast(context);
        roamingHazardToast.setDuration(Toast.LENGTH_LONG);
        roamingHazardToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        roamingHazardToast.setView(roamingHazardView);
        roamingHazardToast.show();
    }

    /**
     * Reports the loaded flag, which starts false.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Looks up the plain offer card's views once at creation so binds avoid repeated lookups; as
     * an inner class each holder keeps a reference to its adapter.
     */
    public class OfferViewHolder extends RecyclerView.ViewHolder {

        private View lineView;
        private RelativeLayout offersContainer;
        private ImageView image;
        private TextView appName;
        private TextView appCategory;
        private TextView startDateText;
        public ImageView sponsoredLogo;
        public TextView sponsoredByText;
        public TextView sponsoredLogoText;
        public TextView titleButton;
        public Button titleMiddleButton;

        private LinearLayout sponsoredByContainer;

        /**
         * Each field is bound to an id in the offer_item layout; an id missing from the layout
         * leaves its field null, and the first bind that touches it throws a NullPointerException.
         */
        public OfferViewHolder(View view) {
            super(view);
            lineView = view.findViewById(R.id.line);
            offersContainer = (RelativeLayout) view
                    .findViewById(R.id.offers_container);
            titleButton = (Button) view
                    .findViewById(R.id.offer_title_button);
            titleMiddleButton = (Button) view
                    .findViewById(R.id.offer_title_middle_button);
            startDateText = (TextView) view
                    .findViewById(R.id.startdate_tv);
            image = (ImageView) view.findViewById(R.id.image);
            appName = (TextView) view.findViewById(R.id.app_name);
            appCategory = (TextView) view.findViewById(R.id.app_category);
            sponsoredLogo = (ImageView) view
                    .findViewById(R.id.offer_sponsoredlogo_iv);
            sponsoredByText = (TextView) view
                    .findViewById(R.id.sponsoredby_tv);
            sponsoredByContainer = (LinearLayout) view
                    .findViewById(R.id.ll_sponsoredby);
            sponsoredLogoText = (TextView) view
                    .findViewById(R.id.offer_sponsoredlogo_tv);
        }
    }

    /**
     * Holds the history row views; the same holder serves heading, divider and app-entry rows,
     * with visibility decided at bind time.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView appNameText;
        private RelativeLayout appNameContainer;
        private TextView pendingStatusText;
        private View dividerLine;
        private TextView dateText;
        private ImageView infoImage;
        public TextView headingText;
        private TextView planText;

        public HistoryViewHolder(View view) {
            super(view);

            infoImage = (ImageView) view
                    .findViewById(R.id.info_image);
            headingText = (TextView) view
                    .findViewById(R.id.tv_heading);
            appNameText = (TextView) view
                    .findViewById(R.id.tv_app_name);
            dateText = (TextView) view.findViewById(R.id.tv_date);
            planText = (TextView) view.findViewById(R.id.tv_plan);
            pendingStatusText = (TextView) view
                    .findViewById(R.id.tv_pending_status);
            appNameContainer = (RelativeLayout) view
                    .findViewById(R.id.app_name_container);
            dividerLine = view.findViewById(R.id.view_dividerline);

        }
    }

    /**
     * Holds the active-offer card views, including two alternative action buttons, of which
     * binding shows exactly one at a time.
     */
    public class ActiveOfferViewHolder extends RecyclerView.ViewHolder {

        private TextView usedText;
        private RelativeLayout offersContainer;
        private ImageView image;
        private TextView appName;
        private TextView appCategory;
        public ImageView sponsoredLogo;
        public ImageView infoLogo;
        private LinearLayout usesStatisticContainer;
        private TextView usesStatisticText;
        private ProgressBar usageProgress;
        private TextView dateAndDataText;
        public TextView sponsoredByText;
        public TextView sponsoredLogoText;
        private Button claimAndInstallButton;
        private Button claimWithoutSponsorButton;
        private LinearLayout sponsoredByContainer;

        public ActiveOfferViewHolder(View view) {
            super(view);

            offersContainer = (RelativeLayout) view
                    .findViewById(R.id.active_offers_container);
            image = (ImageView) view.findViewById(R.id.image);
            appName = (TextView) view.findViewById(R.id.app_name);
            appCategory = (TextView) view
                    .findViewById(R.id.app_category);
            sponsoredLogo = (ImageView) view
                    .findViewById(R.id.offer_sponsoredlogo_iv);
            sponsoredByText = (TextView) view
                    .findViewById(R.id.sponsoredby_tv);
            dateAndDataText = (TextView) view
                    .findViewById(R.id.date_and_data_used_tv);
            infoLogo = (ImageView) view
                    .findViewById(R.id.information_logo_iv);
            sponsoredByContainer = (LinearLayout) view
                    .findViewById(R.id.ll_sponsoredby);
            sponsoredLogoText = (TextView) view
                    .findViewById(R.id.offer_sponsoredlogo_tv);
            usedText = (TextView) view.findViewById(R.id.used_text);

            usageProgress = (ProgressBar) view
                    .findViewById(R.id.app_usage_progressbar);

            usesStatisticText = (TextView) view.findViewById(R.id.uses_statistic_text);
            usesStatisticContainer = (LinearLayout) view
                    .findViewById(R.id.uses_statistic_container);

            // The claim-and-install button is used for sponsored non-reward offers, and the button
            // without a sponsor for every other row.
            claimAndInstallButton = (Button) view
                    .findViewById(R.id.claimAndInstall);
            claimWithoutSponsorButton = (Button) view
                    .findViewById(R.id.claimAndInstall_without_sponsor);

        }
    }
}
