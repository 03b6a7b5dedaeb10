/*
 * Supplies the pages of a ViewPager that shows the featured campaigns held by the catalog manager.
 * The constructor and refresh read the server clock from settings and reload the list, then call
 * notifyDataSetChanged. Because getItemPosition answers POSITION_NONE, every reload destroys and
 * rebuilds all pages. instantiateItem chooses one of three page builders for each campaign from
 * its reward, pending and claimed flags. Each builder adds its page to the pager, fills the
 * labels, and attaches click listeners that open the detail screen. The stored server time is the
 * start point for the "ends in" countdown text.
 */
package com.meltario.freeway.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.CustomTypefaceSpan;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.OfferListMode;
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
import com.meltario.smb.apps.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeaturedOfferPagerAdapter extends PagerAdapter implements
StringResultListener {
	/**
	 * Replaced on every load. getCount treats null as no pages, and instantiateItem indexes into
	 * it by pager position.
	 */
	private List<Campaign> offers;
	/**
	 * Server clock taken from settings at construction and on each refresh. It is the start point
	 * when formatting the time left before an offer ends, so countdowns are only as fresh as the
	 * last refresh.
	 */
	private long serverTime = 0;
	private LayoutInflater inflater;
	private final OfferListMode.ClaimPhase mode = OfferListMode.ClaimPhase.CURRENT;
	/**
	 * Package-visible so the click listeners can start activities from it and read resources.
	 */
	Activity activity;
	private String source;
	private String category;
	private Utils.ListType placement;
	AppSettings settings;
	private Resources resources;
	/**
	 * Resolved from the service locator when the field is initialised, which happens before the
	 * constructor body calls loadOffers.
	 */
	CatalogManager campaignManager = (CatalogManager) ServiceLocator
			.get(CatalogManager.class);

	/**
	 * Loads the list right away, so getCount already returns the real size when the pager first
	 * asks.
	 */
	public FeaturedOfferPagerAdapter(Activity activity, String source) {
		resources = activity.getResources();
		this.source = source;
		this.activity = activity;
		inflater = activity.getLayoutInflater();
		settings = ServiceLocator.get(AppSettings.class);
		serverTime = settings.getLong(
				AppSettings.ConfigKey.CURRENT_SERVER_TIME, true);
		loadOffers(this.source, category);
	}

	public void onResume() {

	}

	public void onPause() {

	}

	/**
	 * Fetches the FEATURED campaign list and notifies the pager. With POSITION_NONE, that
	 * notification rebuilds every page.
	 */
	private void loadOffers(String source, String category) {
		this.offers = campaignManager
				.getCampaignsByType(Utils.ListType.FEATURED);
		notifyDataSetChanged();
	}

	/**
	 * Only stores the values and does not reload; a later refresh picks up the new source.
	 */
	public void setPlacement(String source, Utils.ListType placement) {
		this.placement = placement;
		this.source = source;
	}

	/**
	 * Re-reads the server time before reloading, so the pages rebuilt by the reload format their
	 * countdowns against the new clock.
	 */
	public void refresh() {
		serverTime = settings.getLong(
				AppSettings.ConfigKey.CURRENT_SERVER_TIME, true);
		loadOffers(this.source, category);
	}

	@Override
	public int getCount() {

		if (offers == null)
			return 0;
		return offers.size();
	}

	/**
	 * POSITION_NONE marks every existing page as stale, so notifyDataSetChanged destroys and
	 * re-creates them all. This is how changed campaign states reach pages that are already on
	 * screen.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * A null entry in the list yields null, and no view is added for that position.
	 */
	@Override
	public Object instantiateItem(View collection, int position) {
		Campaign offer = null;
		View view = null;
		offer = offers.get(position);
		if (offer == null)
			return null;
		// Reward campaigns use the app page while pending and the reward page otherwise. Other
		// campaigns use the app page once claimed and the campaign page before that. For example,
		// a claimed non-reward campaign gets the app page with its usage bar.
		if (offer.isRewardCampaign()) {
			// PrepareRewardOfferview
			if (offer.isPending()) {
				view = createAppOfferView(collection, position, offer);
			} else {
				view = createRewardOfferView(collection, position, offer);
			}
		} else {
			if (offer.isClaimed()) {
				view = createAppOfferView(collection, position, offer);
			} else {
				view = createCampaignOfferView(collection, position, offer);
			}
		}
		return view;
	}

	
	/**
	 * Builds the detailed page, with the app header, sponsor block, action button, usage bar and
	 * end-time text. instantiateItem sends pending reward campaigns and claimed non-reward
	 * campaigns here. The page is added to the pager before it is returned.
	 */
	private View createAppOfferView(View collection, int position,
			Campaign offer) {
		View itemList = inflater.inflate(
				R.layout.featured_offer_list_app_new, null);
		ImageView ivAppIcon = (ImageView) itemList
				.findViewById(R.id.iv_app_icon);
		TextView txtCat = (TextView) itemList
				.findViewById(R.id.cat_text);
		TextView txtAppName = (TextView) itemList
				.findViewById(R.id.tv_appname);
		TextView txtSponsoresHeading = (TextView) itemList
				.findViewById(R.id.sponsored_text);
		TextView txtSponsorsName = (TextView) itemList
				.findViewById(R.id.sponsored_icon_text);
		ImageView ivSponsoredIcon = (ImageView) itemList
				.findViewById(R.id.sponsred_image);

		LinearLayout sponsoredConatiner = (LinearLayout) itemList
				.findViewById(R.id.sonsored_container);
		TextView tvTAR = (TextView) itemList
				.findViewById(R.id.uses_date_info_text);
		ImageView ivInfo = (ImageView) itemList
				.findViewById(R.id.info_image);
		Button claimAndInstallBtn = (Button) itemList
				.findViewById(R.id.claimAndInstall);
		Button claimAndInstallBtnWithoutSponsor = (Button) itemList
				.findViewById(R.id.claimAndInstall_without_sponsor);
		LinearLayout llUsageLayout = (LinearLayout) itemList
				.findViewById(R.id.uses_statistic_container);
		TextView tvUsedText = (TextView) itemList
				.findViewById(R.id.used_text);

		// prepare progress bar
		ProgressBar progressBar = (ProgressBar) itemList
				.findViewById(R.id.app_usage_progressbar);

		TextView tvUsage = (TextView) itemList
				.findViewById(R.id.uses_statistic_text);

		// When content is null, the icon and names keep their layout defaults. The "<type>"
		// placeholder in the icon URL is replaced with the medium size before loading.
		Content apInfo = offer.getContent();
		if (apInfo != null) {
			txtCat.setText(apInfo.getDisplayName());
			ImageCache.loadImage(apInfo.getIconUrl().replace("<type>", "medium"), ivAppIcon);
			txtAppName.setText(apInfo.getName());
		}
		offer = offers.get(position);
		// With a sponsor, the sponsored button is shown and gets the reward-style state. The NAME,
		// LOGO and BOTH display modes choose text, logo or both, and any other mode hides the
		// sponsor block. Without a sponsor, the plain button is used instead.
		if (offer.hasSponsor()) {
			claimAndInstallBtnWithoutSponsor.setVisibility(View.GONE);
			sponsoredConatiner.setVisibility(View.VISIBLE);
			claimAndInstallBtn.setVisibility(View.VISIBLE);
			applyRewardButtonState(claimAndInstallBtn, offer);
			if (offer.getDisplayMode() == ReferralModels.BrandDisplayMode.NAME) {
				txtSponsoresHeading.setText(activity.getResources().getString(
						R.string.sponsored_by));
				txtSponsorsName.setVisibility(View.VISIBLE);
				ivSponsoredIcon.setVisibility(View.GONE);
				txtSponsorsName.setText(offer.getSponsorName());
			} else if (offer.getDisplayMode() == ReferralModels.BrandDisplayMode.LOGO) {
				txtSponsoresHeading.setText(activity.getResources().getString(
						R.string.sponsored_by));
				ImageCache.loadImage(offer.getSponsorLogo().replace("<type>", "medium"), ivSponsoredIcon);
				ivSponsoredIcon.setVisibility(View.VISIBLE);
				txtSponsorsName.setVisibility(View.GONE);
			} else if (offer.getDisplayMode() == ReferralModels.BrandDisplayMode.BOTH) {
				txtSponsoresHeading.setText(activity.getResources().getString(
						R.string.sponsored_by));
				ivSponsoredIcon.setVisibility(View.VISIBLE);
				txtSponsorsName.setVisibility(View.VISIBLE);
				txtSponsorsName.setText(offer.getSponsorName());
				ImageCache.loadImage(offer.getSponsorLogo().replace("<type>", "medium"), ivSponsoredIcon);
			} else {
				sponsoredConatiner.setVisibility(View.GONE);
			}

		} else {
			sponsoredConatiner.setVisibility(View.GONE);
			claimAndInstallBtn.setVisibility(View.GONE);
			claimAndInstallBtnWithoutSponsor.setVisibility(View.VISIBLE);
			applyRewardButtonState(claimAndInstallBtnWithoutSponsor, offer);
		}

		// The info icon opens the detail screen, and its tag holds the pager position.
		ivInfo.setTag(position);
		ivInfo.setOnClickListener(new FeaturedOfferClickListener(this, offer));
		((ViewPager) collection).addView(itemList);

		// A tap anywhere else on the page goes to AppOfferClickListener, not to the detail
		// listener used by the info icon.
		itemList.setOnClickListener(new AppOfferClickListener(this, offer));
		String elapsedTime = "";
		String elapsedDateTime = "";
		// An end time of -1 means the offer has no end. Both time strings then stay empty, and the
		// later branches test that to skip the countdown.
		if (offer.getEndTimeMillis() != -1) {
			String endsInDays = activity.getResources().getString(
					R.string.ends_in_days);
			elapsedTime = TimeConverter.formatElapsedTimeLocalized(serverTime,
					offer.getEndTime(), "", "", "", activity);
			elapsedDateTime = String.format(endsInDays, elapsedTime,
					TimeConverter.getParsedTimeFormatted(offer.getEndTime(), "", "",
							false, false));
		}// if
		// The reward branch runs after the sponsor branch. It hides the sponsor block again and
		// switches to the plain button.
		if (offer.isRewardCampaign()) {
			// prepare reward offers
			sponsoredConatiner.setVisibility(View.GONE);
			claimAndInstallBtn.setVisibility(View.GONE);
			claimAndInstallBtnWithoutSponsor.setVisibility(View.VISIBLE);
			// This is the last call to set state on the plain button, so its state replaces any
			// state applyRewardButtonState set above.
			applyButtonState(claimAndInstallBtnWithoutSponsor, offer);

			String tarValue = "";
			// The progress text depends on the conversion model. CPA shows the pending string in
			// orange. CPA_DATA shows completed bytes, then "/", then the threshold label. CPA_TIME
			// shows the completed duration in the same form.
			if (offer.getConversionModel() == RewardCompletionTracker.RewardType.CPA) {
				tarValue = activity.getResources().getString(
						R.string.pending);
				tvTAR.setTextColor(activity.getResources().getColor(
						R.color.orange));
			} else if (offer.getConversionModel() == RewardCompletionTracker.RewardType.CPA_DATA) {
				// Data
				ByteScale.FormattedNumber fm = ByteScale.format(offer.getCompletedAmount(),
						null, true, false,
						CaseFormatter.CaseMode.NO_FORMATTING);

				tarValue = fm.getValue() + "/" + offer.getThresholdLabel();
				tvTAR.setTextColor(activity.getResources().getColor(
						R.color.black));
			} else if (offer.getConversionModel() == RewardCompletionTracker.RewardType.CPA_TIME) {
				// Time
				tarValue = TimeConverter.formatDurationLocalized(
						offer.getCompletedAmount(), "", "", activity);
				// An empty duration becomes zero seconds, so the text never begins with a bare
				// "/".
				if (tarValue.length() == 0) {
					tarValue = "0 " + Utils
							.getStringResource(R.string.second);
				}
				tarValue = tarValue + "/" + offer.getThresholdLabel();
				tvTAR.setTextColor(activity.getResources().getColor(
						R.color.black));
			}
			// CPA campaigns show no usage bar, only the pending status.
			if (offer.getConversionModel() == RewardCompletionTracker.RewardType.CPA) {
				llUsageLayout.setVisibility(View.GONE);
				tvTAR.setText(tarValue);
			} else {
				String endsDate = "";
				// endsDate is only tested for emptiness later, to choose between plain and
				// highlighted end-time text.
				if (offer.getEndTimeMillis() != -1) {
					endsDate = Utils
							.getStringResource(R.string.ends)
							+ Utils.getStringResource(R.string.space)
							+ TimeConverter.getTimeFromMillis(offer.getEndTimeMillis(),
									"", false, false);
				}
				// check weather application is installed or not
				if (!Utils.isPackageInstalled(activity, offer.getContent().getPackageName())) {
					// When the app is not installed, the page shows a pending status and no usage
					// bar. With no end date, the status alone is shown in orange. Otherwise, the
					// status and the "ends in" text appear on two lines.
					String pendingStatus = Utils
							.getStringResource(R.string.pending);
					if (TextUtils.isEmpty(endsDate)) {
						Spannable spannableString = new SpannableString(
								pendingStatus);
						ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(
								Utils.getColor(R.color.orange));
						spannableString.setSpan(foregroundSpan, 0,
								pendingStatus.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvTAR.setText(spannableString);
					} else {
						String endsText = pendingStatus + "\n" + elapsedDateTime;
						// The highlight length is measured on this prefix plus elapsedTime but
						// applied to endsText. The two line up only while the ends_in_days format
						// starts with the ends_in text and a space.
						String f2String2 = pendingStatus
								+ "\n"
								+ Utils.getStringResource(R.string.ends_in)
								+ " ";
						// highlight proper orange color
						setHighlightedText(f2String2 + elapsedTime, endsText, tvTAR,
								pendingStatus);

					}
					llUsageLayout.setVisibility(View.GONE);
				} else {
					// installed
					llUsageLayout.setVisibility(View.VISIBLE);
					// The completed amount is multiplied by 100 before dividing, which keeps
					// whole-number precision. For example, 5 of a threshold of 20 gives 25. A
					// threshold of 0 gives 0 instead of a division by zero.
					setProgress(
							progressBar,
							(int) ((offer.getThreshold() != 0) ? (offer.getCompletedAmount() * 100 / offer
									.getThreshold()) : 0));
					tvUsage.setText(tarValue);// progress 10 / 20
					// With an end date, the "ends in" part is highlighted. Without one, the
					// progress text is repeated in place of the countdown.
					if (!TextUtils.isEmpty(endsDate)) {
						String startDate = Utils.getStringResource(R.string.ends_in)
								+ " ";
						setHighlightedText(startDate + elapsedTime,
								elapsedDateTime, tvTAR, "");
					} else {
						tvTAR.setText(tarValue);
					}

				}
			}// else

		} else {
			// prepare advance offer

			tvTAR.setTextColor(activity.getResources().getColor(
					R.color.black));
			// Percentage of the allowance used, for example 300 of 1000 gives 30. An allowance of
			// 0 gives 0 instead of a division by zero.
			long totalUsed = (offer.getUsage() != 0) ? offer
					.getCurrentUsage() * 100 / offer.getUsage() : 0;

			llUsageLayout.setVisibility(View.VISIBLE);

			setProgress(progressBar, (int) totalUsed);

			ByteScale.FormattedNumber fm = ByteScale.format(offer.getCurrentUsage(),
					null, true, false, CaseFormatter.CaseMode.NO_FORMATTING);
			// An allowance of -1 is shown as used over the unlimited string, and any other
			// allowance over its formatted label.
			tvUsage.setText((offer.getUsage() == -1) ? fm.getValue() + "/"
					+ resources.getString(R.string.unlimited) : fm
							.getValue() + "/" + offer.getUsageLabelFormatted());

			// Only offers with an end time get the highlighted countdown; the rest have the
			// end-time text cleared.
			if (offer.getEndTimeMillis() != -1) {

				String showDateTimeLeft = Utils
						.getStringResource(R.string.ends_in) + " ";

				setHighlightedText(showDateTimeLeft + elapsedTime,
						elapsedDateTime, tvTAR, "");
			} else {
				// for unlimited offers
				tvTAR.setText("");
			}

		}

		// set fonts
		txtCat.setTypeface(FontProvider.CATEGORY);
		txtAppName.setTypeface(FontProvider.TITLE);
		txtSponsoresHeading.setTypeface(FontProvider.SPONSORED);
		txtSponsorsName.setTypeface(FontProvider.TITLE);
		tvTAR.setTypeface(FontProvider.TITLE);
		tvUsedText.setTypeface(FontProvider.USED);
		tvUsage.setTypeface(FontProvider.TITLE);
		tvTAR.setTypeface(FontProvider.TITLE);
		claimAndInstallBtn.setTypeface(FontProvider.BUTTON);
		claimAndInstallBtnWithoutSponsor.setTypeface(FontProvider.BUTTON);

		return itemList;

	}// createAppOfferView

	/**
	 * Sets up the plain button for reward campaigns. The checks run in order, so exhausted wins
	 * over pending and pending wins over topup. A null campaign gets the enabled install state. A
	 * pending campaign shows a green Open button if its app is installed, and the install button
	 * if not.
	 */
	private void applyButtonState(Button installButton, Campaign campaign) {
		// check for expire
		if (campaign != null && campaign.isExhausted()) {
			installButton.setEnabled(false);
			installButton.setAlpha(1.0f);
			installButton
					.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
			installButton.setText(CaseFormatter.applyCase(
					Utils.getStringResource(R.string.expired_button_gray_text),
					CaseFormatter.CaseMode.INITAL_CAPS_CASE));
		} else if (campaign != null && campaign.isPending()) {
			if (Utils.isPackageInstalled(activity, campaign.getContent().getPackageName())) {
				installButton
						.setBackgroundResource(R.drawable.shape_rounded_corner_green);
				installButton.setText(CaseFormatter.applyCase(
						Utils.getStringResource(R.string.open),
						CaseFormatter.CaseMode.INITAL_CAPS_CASE));
			} else {
				installButton
						.setBackgroundResource(R.drawable.rounded_bg);
				installButton
						.setText(CaseFormatter.applyCase(Utils
								.getStringResource(R.string.install_text),
								CaseFormatter.CaseMode.INITAL_CAPS_CASE));

			}
			installButton.setEnabled(true);

		} else if (campaign != null && campaign.isTopup()) {
			// app completed
			installButton.setEnabled(false);
			installButton.setAlpha(1.0f);
			installButton
					.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
			installButton.setText(CaseFormatter.applyCase(Utils
					.getStringResource(R.string.completed),
					CaseFormatter.CaseMode.INITAL_CAPS_CASE));

		}// if
		else {
			// applystate as it is, set install button
			installButton.setEnabled(true);
			installButton
					.setBackgroundResource(R.drawable.rounded_bg);
			installButton.setText(CaseFormatter.applyCase(
					Utils.getStringResource(R.string.install_text),
					CaseFormatter.CaseMode.INITAL_CAPS_CASE));

		}

	}

	/**
	 * Checks claimed before exhausted, so a campaign that is both shows the green Open button
	 * rather than the gray expired one. Null and every other campaign get the enabled orange
	 * active button.
	 */
	private void applyRewardButtonState(
			Button installButton, Campaign campaign) {

		if (campaign != null && campaign.isClaimed()) {
			// campaign claimed
			installButton.setEnabled(true);
			installButton
					.setBackgroundResource(R.drawable.shape_rounded_corner_green);
			installButton.setAlpha(1.0f);
			installButton.setText(CaseFormatter.applyCase(
					Utils.getStringResource(R.string.open),
					CaseFormatter.CaseMode.INITAL_CAPS_CASE));

		} else if (campaign != null && campaign.isExhausted()) {
			// check for expire
			installButton.setEnabled(false);
			installButton
					.setBackgroundResource(R.drawable.shape_rounded_corner_gray);
			installButton.setAlpha(1.0f);
			installButton.setText(CaseFormatter.applyCase(Utils
					.getStringResource(R.string.expired_button_gray_text),
					CaseFormatter.CaseMode.INITAL_CAPS_CASE));
		} else {
			// applystate as it is, Orange button
			installButton.setEnabled(true);
			installButton
					.setBackgroundResource(R.drawable.rounded_bg);
			installButton.setAlpha(1.0f);
			installButton.setText(CaseFormatter.applyCase(
					Utils.getStringResource(R.string.active_button_orange_text),
					CaseFormatter.CaseMode.INITAL_CAPS_CASE));

		}
	}

	/**
	 * Fixing the maximum at 100 makes the value a percentage. ProgressBar clamps values outside 0
	 * to 100.
	 */
	private void setProgress(ProgressBar progressBar, int totalUsed) {
		progressBar.setMax(100);
		progressBar.setProgress(totalUsed);

	}

	/**
	 * The first finalText.length() characters of complteString are colored orange. Of those, the
	 * ones after addedText also get the USED typeface. For example, with addedText of length 7 and
	 * finalText of length 20, characters 0 to 19 are orange and 7 to 19 use the USED face.
	 * finalText must not be longer than complteString, or setSpan throws.
	 */
	private void setHighlightedText(String finalText, String complteString,
			TextView textview2, String addedText) {

		Spannable tempText = new SpannableString(complteString);

		tempText.setSpan(new CustomTypefaceSpan("", FontProvider.USED),
				addedText.length(), finalText.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		ForegroundColorSpan foregroundSpan11 = new ForegroundColorSpan(
				Utils.getColor(R.color.orange));

		tempText.setSpan(foregroundSpan11, 0, finalText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textview2.setText(tempText);

	}

	/**
	 * Does nothing unless the package is installed. Two event maps are built. The second map
	 * copies all three properties before the package name is removed from the first. So the first
	 * destination receives the campaign id and app id, and the second receives those plus the
	 * package name. Afterwards, the dialog flags mark the launch as internal.
	 */
	void trackAppLaunch(String packageName, int campaignId, int appId) {
		if (AppUtils.isPackageInstalled(packageName, activity)) {
			// fire app launch event
			Map<String, Object> appLaunchEventProperties = new HashMap<String, Object>();
			Map<String, Object> clevertapAppLaunchProperties = new HashMap<String, Object>();
			appLaunchEventProperties.put(EventTracker.EventKey.campaignId
					.toString(), String.valueOf(campaignId));
			appLaunchEventProperties.put(EventTracker.EventKey.appId.toString(),
					String.valueOf(appId));
			appLaunchEventProperties.put(EventTracker.EventKey.packageName
					.toString(), packageName);
			clevertapAppLaunchProperties.putAll(appLaunchEventProperties);
			appLaunchEventProperties
					.remove(EventTracker.EventKey.packageName.toString());
			EventTracker eventTracker = (EventTracker) ServiceLocator
					.get(EventTracker.class);
			eventTracker.trackEvent(EventTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP,
					appLaunchEventProperties, EventEnums.Destination.Freeway);
			eventTracker.trackEvent(EventTracker.EventType.APP_LAUNCH_FROM_WITHIN_APP,
					clevertapAppLaunchProperties, EventEnums.Destination.CleverTap);
			Utils.DialogFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);
			Utils.DialogFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(true);
		}// if
	}

	/**
	 * The object is the page view that a builder returned and added to the pager, so removing it
	 * undoes instantiateItem.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * Each page's key object is its own view, so a plain identity comparison is enough.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	/**
	 * No state is saved, because pages are rebuilt from the campaign list.
	 */
	@Override
	public Parcelable saveState() {

		return null;
	}

	@Override
	public void onResult(String tag) {

	}

	/**
	 * Shows a long toast with a custom layout, centred vertically, using the activity as context.
	 */
	final void showRoamingHazardToast() {
		Context context = activity;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.roaming_hazard, null, false);

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setView(layout);
		toast.show();
	}



	/**
	 * Builds the compact page for reward campaigns that are not pending. In this adapter it is
	 * only reached from instantiateItem with reward campaigns, so the title button shows the
	 * reward display text. The whole page opens the detail screen.
	 */
	private View createRewardOfferView(View collection, int position,
			Campaign offer) {
		View itemList = inflater.inflate(
				R.layout.featured_offer_reward_list_app, null);
		ImageView ivAppIcon = (ImageView) itemList
				.findViewById(R.id.iv_app_icon);
		TextView txtCat = (TextView) itemList
				.findViewById(R.id.cat_text);
		TextView txtAppName = (TextView) itemList
				.findViewById(R.id.tv_appname);
		Button featuredOfferTitleButton = (Button) itemList
				.findViewById(R.id.featured_offer_title_button);

		if (offer != null) {
			Content apInfo = offer.getContent();
			if (apInfo != null) {
				txtCat.setText(apInfo.getDisplayName());
				ImageCache.loadImage(apInfo.getIconUrl().replace("<type>", "medium"), ivAppIcon);
				txtAppName.setText(apInfo.getName());
			}
		}

		// The usage-label branch is for non-reward campaigns.
		if (!offer.isRewardCampaign()) {
			featuredOfferTitleButton.setText(offers.get(position).getUsageLabel());
		} else {
			featuredOfferTitleButton.setText(offers.get(position).getRewardDisplay());
		}

		offer = offers.get(position);
		((ViewPager) collection).addView(itemList);

		itemList.setOnClickListener(new FeaturedOfferClickListener(this, offer));

		// set fonts
		txtCat.setTypeface(FontProvider.CATEGORY);
		txtAppName.setTypeface(FontProvider.TITLE);
		featuredOfferTitleButton.setTypeface(FontProvider.BUTTON);

		return itemList;

	}// createRewardOfferView

	/**
	 * Builds the compact page for non-reward campaigns that are not yet claimed, with an optional
	 * sponsor block and the usage label on the title button. The whole page opens the detail
	 * screen.
	 */
	private View createCampaignOfferView(View collection, int position,
			Campaign offer) {
		View itemList = inflater.inflate(
				R.layout.featured_offer_list_app, null);
		ImageView ivAppIcon = (ImageView) itemList
				.findViewById(R.id.iv_app_icon);
		TextView txtCat = (TextView) itemList
				.findViewById(R.id.cat_text);
		TextView txtAppName = (TextView) itemList
				.findViewById(R.id.tv_appname);
		Button featuredCampaignTitleButton = (Button) itemList
				.findViewById(R.id.featured_campaign_title_button);

		// sponsored by
		TextView txtSponsoresHeading = (TextView) itemList
				.findViewById(R.id.sponsored_text);
		TextView txtSponsorsName = (TextView) itemList
				.findViewById(R.id.sponsored_icon_text);
		ImageView ivSponsoredIcon = (ImageView) itemList
				.findViewById(R.id.sponsred_image);

		LinearLayout sponsoredConatiner = (LinearLayout) itemList
				.findViewById(R.id.sonsored_container);

		if (offer.isRewardCampaign()) {
			// prepare reward offers
			sponsoredConatiner.setVisibility(View.GONE);

		} else {
			// The sponsor block stays visible only when the campaign has a sponsor and a NAME,
			// LOGO or BOTH display mode. Every other case hides it.
			sponsoredConatiner.setVisibility(View.VISIBLE);
			if (offer.hasSponsor()) {
				if (offer.getDisplayMode() == ReferralModels.BrandDisplayMode.NAME) {
					txtSponsoresHeading.setText(activity.getResources()
							.getString(R.string.sponsored_by));
					txtSponsorsName.setVisibility(View.VISIBLE);
					ivSponsoredIcon.setVisibility(View.GONE);
					txtSponsorsName.setText(offer.getSponsorName());
				} else if (offer.getDisplayMode() == ReferralModels.BrandDisplayMode.LOGO) {
					txtSponsoresHeading.setText(activity.getResources()
							.getString(R.string.sponsored_by));
					ImageCache.loadImage(offer.getSponsorLogo().replace("<type>", "medium"), ivSponsoredIcon);
					ivSponsoredIcon.setVisibility(View.VISIBLE);
					txtSponsorsName.setVisibility(View.GONE);
				} else if (offer.getDisplayMode() == ReferralModels.BrandDisplayMode.BOTH) {
					txtSponsoresHeading.setText(activity.getResources()
							.getString(R.string.sponsored_by));
					ivSponsoredIcon.setVisibility(View.VISIBLE);
					txtSponsorsName.setVisibility(View.VISIBLE);
					txtSponsorsName.setText(offer.getSponsorName());
					ImageCache.loadImage(offer.getSponsorLogo().replace("<type>", "medium"), ivSponsoredIcon);
				} else {
					sponsoredConatiner.setVisibility(View.GONE);
				}
			} else {
				sponsoredConatiner.setVisibility(View.GONE);
			}
		}
		if (offer != null) {
			Content apInfo = offer.getContent();
			if (apInfo != null) {
				txtCat.setText(apInfo.getDisplayName());
				ImageCache.loadImage(apInfo.getIconUrl().replace("<type>", "medium"), ivAppIcon);
				txtAppName.setText(apInfo.getName());
			}
		}

		// The title button always shows the usage label here, with no reward variant.
		featuredCampaignTitleButton.setText(offers.get(position).getUsageLabel());

		offer = offers.get(position);
		((ViewPager) collection).addView(itemList);

		itemList.setOnClickListener(new FeaturedOfferClickListener(this, offer));

		// set fonts
		txtCat.setTypeface(FontProvider.CATEGORY);
		txtAppName.setTypeface(FontProvider.TITLE);
		featuredCampaignTitleButton.setTypeface(FontProvider.BUTTON);
		txtSponsoresHeading.setTypeface(FontProvider.SPONSORED);
		txtSponsorsName.setTypeface(FontProvider.TITLE);

		return itemList;

	}// createCampaignOfferView
}
