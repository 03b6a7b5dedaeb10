/*
 * Runs a mobile top-up screen that turns a stored balance into an operator top-up, lists recent
 * top-ups and follows a pending one until it resolves. onCreate binds the views and registers with
 * the reward, credit, denomination and catalog services. It then calls refresh and
 * updateBalanceDisplay, and calls loadDenominations either at once or later from onRefreshed;
 * loadDenominations fills the operator and amount popups and sets the selectedAmount and
 * selectedRate that submitTopUp sends. Recent campaigns go through showRecentTopUps and
 * populateRecentTopUps, which store the pending top-up id, event id and amount in preferences and
 * pass a status to updateTopUpStatus. Status results arrive in onTopUpStatus, which applies them
 * and then calls refresh again, so those preference keys are the state these paths share.
 */
package com.meltario.freeway.android.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.common.base.event.bus.EventCallback;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.BranchCreditManager;
import com.meltario.freeway.android.CampaignListener;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.DenominationListener;
import com.meltario.freeway.android.DenominationManager;
import com.meltario.freeway.android.FontProvider;
import com.meltario.freeway.android.RewardTracker;
import com.meltario.freeway.android.TopupStatusManager;
import com.meltario.freeway.android.TopupStatusManager.TopupStatus;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.TopupConfig.Operator;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.freeway.android.adapters.OperatorItem;
import com.meltario.freeway.android.adapters.OperatorSpinnerAdapter;
import com.meltario.freeway.android.util.ByteScale;
import com.meltario.freeway.android.util.ByteScale.FormattedNumber;
import com.meltario.freeway.android.util.CaseFormatter.CaseMode;
import com.meltario.freeway.android.util.OnEventListener;
import com.meltario.freeway.android.util.ReferralModels.RewardKind;
import com.meltario.freeway.android.util.TimeConverter;
import com.meltario.freeway.android.R;
import com.meltario.smb.apps.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopUpActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, CampaignListener,
		OnEventListener, DenominationListener {
	/**
	 * Set to true once any recent top-up row is drawn and never reset in this class; while true,
	 * checkBalanceSection and updateBalanceDisplay treat the balance as sufficient whatever its
	 * value.
	 */
	private boolean hasRecentTopUps;
	private RewardTracker balanceManager = ServiceLocator.get(RewardTracker.class);
	TextView selectedOperatorText;
	private BranchCreditManager counterManager = ServiceLocator.get(BranchCreditManager.class);
	/**
	 * Cleared here only when submitTopUp fails while making the call.
	 */
	boolean submitInProgress = false;
	ListPopupWindow amountPopup, operatorPopup;
	ImageView arrowIcon;
	/**
	 * Last pending amount read from balanceStore; checkDailyLimit updates it only when the value
	 * changes, and getAvailableTopUpLimit subtracts it from the configured maximum.
	 */
	private int dailyTopUpTotal = 0;
	private AdapterView.OnItemClickListener operatorItemClickListener = new TopUpOperatorItemClickListener(
			TopUpActivity.this);

	private AdapterView.OnItemClickListener amountItemClickListener = new TopUpAmountItemClickListener(
			TopUpActivity.this);
	List<OperatorItem> operators = new ArrayList<>();
	/**
	 * Amounts for the current operatorId as returned by denominationProvider; amountOptions holds
	 * the currency-prefixed subset that fits the limit.
	 */
	List<Integer> denominations = null;
	/**
	 * selectedRate and selectedAmount are the values submitTopUp sends; showSelectedAmount and
	 * onItemSelected set both.
	 */
	String selectedRate = null;
	String selectedAmount;
	String operatorName;
	String operatorId;
	private ArrayAdapter<String> amountAdapter;
	private List<Campaign> recentTopUps;
	private EventCallback<CatalogManager.UpdateType> statusCallback = new TopUpStateListener(this);

	/**
	 * Caps how many recent top-ups populateRecentTopUps draws and scans for a pending one.
	 */
	private final int maxRecentItems = 5;
	private TextView topUpTitleText;
	private TextView myPhoneNumberText, phoneNumberText;
	private TextView myTotalText, totalText, amountText;
	private TextView infoLine1Text, infoLine2Text;
	private TextView sorryText;
	private TextView sorryLine2Text;
	private Button finishButton;
	private TextView recentHeaderText;
	private TextView dateTimeHeaderText;
	private TextView amountHeaderText;
	private TextView statusHeaderText;
	private TextView assumeRateText;
	private TextView otpText;
	private TextView pinInstructionText;
	private TextView noRecentTopUpText;
	private TextView operatorsTextView;
	private LinearLayout tableHeaderLayout;
	private LinearLayout recentTopUpList;
	private LayoutInflater inflater;
	private OperatorItem selectedOperator = null;
	private RelativeLayout rechargeSection;
	private LinearLayout selectedOperatorSection;
	private CatalogManager topUpHistory = ServiceLocator.get(CatalogManager.class);
	private CatalogManager balanceStore = ServiceLocator.get(CatalogManager.class);
	TopupStatusManager pinTopUpHelper = ServiceLocator.get(TopupStatusManager.class);
	EventTracker eventTracker;
	DenominationManager denominationProvider = ServiceLocator.get(DenominationManager.class);
	Button submitButton;
	TextView checkStatusButton;
	RelativeLayout pendingContainer;
	RelativeLayout failContainer;
	private ImageButton backButton;
	TextView statusText;
	TextView amountSpinnerText;
	List<String> amountOptions;
	TextView operatorText;
	private View.OnClickListener clickListener = new TopUpClickListener(
			TopUpActivity.this);

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up);

		// Hidden again by onEvent on a RUNNING_COUNTER event or by onRefreshed.
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		balanceManager.addListener(this);
		counterManager.setCreditListener((OnEventListener) this);
		balanceManager.start();

		// Views must be bound before applyTypefaces and the popup setup below, which dereference
		// them.
		amountSpinnerText = (TextView) findViewById(R.id.spinner_topup_value);
		operatorText = (TextView) findViewById(R.id.availOperators);

		submitButton = (Button) findViewById(R.id.submit_btn);
		finishButton = (Button) findViewById(R.id.finish_btn);
		pendingContainer = (RelativeLayout) findViewById(R.id.container_offer_middle);
		failContainer = (RelativeLayout) findViewById(R.id.container_offer_middle_fail);
		statusText = (TextView) findViewById(R.id.topup_status);
		selectedOperatorText = (TextView) findViewById(R.id.selected_operator_value);
		assumeRateText = (TextView) findViewById(R.id.assume_rate_tv);
		// The status line and both result containers start hidden; updateTopUpStatus and
		// updateBalanceDisplay decide which one shows.
		statusText.setVisibility(View.GONE);
		failContainer.setVisibility(View.GONE);
		pendingContainer.setVisibility(View.GONE);
		backButton = (ImageButton) findViewById(R.id.back_btn);
		finishButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);

		topUpTitleText = (TextView) findViewById(R.id.top_up_textview);
		otpText = (TextView) findViewById(R.id.otptext);
		// pinInstructionText and infoLine1Text are bound to the same view, so text set through
		// either lands in one place.
		pinInstructionText = (TextView) findViewById(R.id.info_line1_tv);
		myPhoneNumberText = (TextView) findViewById(R.id.my_phone_number_text_tv);
		myTotalText = (TextView) findViewById(R.id.my_total_tv);
		phoneNumberText = (TextView) findViewById(R.id.phone_number_tv);
		totalText = (TextView) findViewById(R.id.total_tv);
		amountText = (TextView) findViewById(R.id.topupamount_tv);

		infoLine1Text = (TextView) findViewById(R.id.info_line1_tv);
		infoLine2Text = (TextView) findViewById(R.id.info_line2_tv);
		sorryText = (TextView) findViewById(R.id.sorrytv);
		sorryLine2Text = (TextView) findViewById(R.id.sorry_line_2);
		recentHeaderText = (TextView) findViewById(R.id.recent_top_up_header);
		dateTimeHeaderText = (TextView) findViewById(R.id.date_time_header);
		amountHeaderText = (TextView) findViewById(R.id.amount_header);
		checkStatusButton = (TextView) findViewById(R.id.checktopup_statusbtn);
		statusHeaderText = (TextView) findViewById(R.id.status_header);
		tableHeaderLayout = (LinearLayout) findViewById(R.id.table_header_layout);
		noRecentTopUpText = (TextView) findViewById(R.id.no_recent_topuphistory);

		rechargeSection = (RelativeLayout) findViewById(R.id.topupRechargeSection);
		selectedOperatorSection = (LinearLayout) findViewById(R.id.selectedOperatorSection);
		operatorsTextView = (TextView) findViewById(R.id.operatorstxt);
		arrowIcon = (ImageView) findViewById(R.id.arrow_icon);
		checkStatusButton.setTextColor(getResources().getColor(R.color.orange));
		// Builds the number as the plus symbol, the country code, a space and the phone number,
		// all read from preferences.
		phoneNumberText.setText(getResources().getString(R.string.plus_symbol)
				+ preferences.getString(ConfigKey.COUNTRY_CODE, true) + ' '
				+ preferences.getString(ConfigKey.PHONE_NUMBER, true));
		assumeRateText.setText(String.format(getResources().getString(R.string.assume_rate),
				preferences.getString(ConfigKey.CURRENCY, true) +
						preferences.getString(ConfigKey.DATA_RATE, true)));
		checkStatusButton.setOnClickListener(clickListener);

		recentTopUpList = (LinearLayout) findViewById(R.id.linearlayout);
		inflater = LayoutInflater.from(this);
		eventTracker = ServiceLocator.get(EventTracker.class);

		applyTypefaces();
		// Each popup is anchored under its text view; the dialog click listeners open it and the
		// item click listeners apply the chosen row.
		operatorPopup = new ListPopupWindow(this);
		Resources resources = getResources();
		operatorPopup.setWidth((int) resources.getDimension(R.dimen.category_dropdown_item_width));
		operatorPopup.setAnchorView(operatorText);
		operatorPopup.setOnItemClickListener(operatorItemClickListener);
		operatorText.setOnClickListener(new TopUpOperatorDialogClickListener(TopUpActivity.this));

		amountPopup = new ListPopupWindow(this);
		amountPopup.setWidth((int) resources.getDimension(R.dimen.topup_dropdown_width));
		amountPopup.setAnchorView(amountSpinnerText);
		amountPopup.setOnItemClickListener(amountItemClickListener);
		amountSpinnerText.setOnClickListener(new TopUpAmountDialogClickListener(TopUpActivity.this));

		// refresh loads campaigns and the pending amount, and it may already call
		// loadDenominations when that amount differs from dailyTopUpTotal.
		refresh();
		updateBalanceDisplay();
		denominationProvider.setListener(this);
		// When canShowDenominations(false) is true the spinner stays up and the list is built
		// later in onRefreshed; otherwise it is built now from what the provider holds.
		if (denominationProvider.canShowDenominations(false)) {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
		} else {
			loadDenominations();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so balance-store callbacks do not reach a
		// paused screen.
		balanceStore.addListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		balanceStore.removeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the progress dialog 502 that submitTopUp may have left open, then detaches from
		// the providers and stops the tracker started in onCreate.
		errorHandler.dismissDialog(502);
		denominationProvider.clearListener(this);

		balanceManager.stop();
		counterManager.clearCreditListener();

	}

	/**
	 * Gets the available topup limit
	 * 
	 * @return int
	 */
	final int getAvailableTopUpLimit() {
		// Returns the smaller of the balance and the remaining daily allowance. The balance is
		// parsed as a decimal and truncated. Example: max 100 and balance "70.9" give 70; with
		// dailyTopUpTotal 40 the allowance is 60, so the result is 60; with nothing pending it is
		// min(70, 100) = 70. When the pending total exceeds the maximum the result is negative,
		// and loadDenominations then keeps no amounts.
		int result;
		int maxTopup = Integer.parseInt(preferences.getString(ConfigKey.MAX_TOPUP, true));
		int balance = (int) Double.parseDouble(preferences.getString(ConfigKey.BALANCE, true));

		if (dailyTopUpTotal > 0) {
			int value = maxTopup - dailyTopUpTotal;
			result = value > balance ? balance : value;
		} else {
			result = balance >= maxTopup ? maxTopup : balance;
		}

		return result;
	}

	/**
	 * show the selected amount
	 * 
	 * @param position
	 */
	void showSelectedAmount(int position) {
		// Shows the adapter item at position, or an empty label when position is past the end of
		// amountOptions.
		if (amountOptions != null && !(position > amountOptions.size() - 1)) {

			String amountToDisplay = amountAdapter.getItem(position);
			amountSpinnerText.setText(amountToDisplay);
		} else {
			amountSpinnerText.setText("");
		}
		// selectedAmount is taken from the adapter's first item with the currency prefix removed,
		// e.g. "USD20" becomes "20", and selectedRate is looked up for operatorId and that amount.
		if (amountOptions.size() > 0) {
			String tempAmount = amountAdapter.getItem(0).toString();
			if (tempAmount.contains(preferences.getString(ConfigKey.CURRENCY, true))) {
				selectedAmount = tempAmount.replace(preferences.getString(ConfigKey.CURRENCY, true), "");
			} else {
				selectedAmount = tempAmount;
			}
			selectedRate = denominationProvider.getDenomination(operatorId, Integer.parseInt(selectedAmount));
		}
	}

	final void setupAmountAdapter() {
		// Rebuilt on each loadDenominations call, because that method replaces amountOptions with
		// a new list.
		amountAdapter = new ArrayAdapter<String>(this, R.layout.topup_spinner_item, amountOptions);
		amountAdapter.setDropDownViewResource(R.layout.topup_spinner_item);
		amountPopup.setAdapter(amountAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with removeListener in onStop, so catalog updates reach this screen only while it
		// is started.
		topUpHistory.stateHolder.addListener(statusCallback);
		// onStart re-reads redeemable campaigns and redraws them, without the daily-limit check
		// that refresh adds.
		recentTopUps = topUpHistory.getRedeemableCampaigns();
		showRecentTopUps();
	}

	@Override
	public void onStop() {
		super.onStop();
		topUpHistory.stateHolder.removeListener(statusCallback);
	}

	/**
	 * Refreshes the recent topup list
	 */
	final void refresh() {
		// Campaigns are loaded first so showRecentTopUps draws current data, and checkDailyLimit
		// runs in between so the amount list can be rebuilt before the rows are drawn.
		recentTopUps = topUpHistory.getRedeemableCampaigns();
		checkDailyLimit();
		showRecentTopUps();
	}

	private void checkDailyLimit() {
		// Acts only when the pending amount changed, so refreshes with an unchanged total neither
		// rebuild the amounts nor repeat the alert. Example: max 100 and a pending 100 leave 0
		// available, so alert 522 is shown.
		if (dailyTopUpTotal != balanceStore.getPendingAmount()) {
			dailyTopUpTotal = balanceStore.getPendingAmount();
			loadDenominations();

			int maxDailyTopUp = Integer.parseInt(preferences.getString(ConfigKey.MAX_TOPUP, true));
			int availableDailyTopUp = maxDailyTopUp - dailyTopUpTotal;

			if (availableDailyTopUp <= 0) {
				errorHandler.showAlert(Utils.getStringResource(R.string.dialog_header_alert),
						Utils.getStringResource(R.string.daily_limit_topup_error_message),
						522);
			}
		}
	}

	/**
	 * Submits topup request
	 */
	final void submitTopUp() {
		// Dialog 502 is closed in the catch block below on failure and in onDestroy.
		errorHandler.showProgress(
				getResources().getString(R.string.dialog_laucher_activity_loading_header),
				getResources().getString(
						R.string.dialog_laucher_activity_loading_message),
				502);

		boolean usePoints = true;
		try {
			// The request's result goes to TopUpRequestCallback; the catch block only covers an
			// exception thrown while making the call, restoring the submit button and showing the
			// generic error text.
			WebApiCalls.topup(new TopUpRequestCallback(this, uiHandler,
					errorHandler, this, false), operatorId, selectedRate,
					selectedAmount, plainRequestHelper, usePoints);
		} catch (Exception e1) {
			AppUtils.setViewEnabled(submitButton, true);
			submitInProgress = false;
			errorHandler.dismissDialog(502);
			statusText.setText(Html.fromHtml(getResources().getString(R.string.top_up_error_message)));
			statusText.setVisibility(View.VISIBLE);
			e1.printStackTrace();
		}
	}

	void saveCompletedPinTopUpId(String topUpId) {
		// Keeps completed PIN top-up ids as one comma-terminated string: null becomes "12,", and
		// adding 15 then gives "12,15,". A repeated id is appended again.
		StringBuilder sb = new StringBuilder();
		if (preferences.getString(ConfigKey.COMPLETED_PIN_BASED_TOPUP_IDS, true) == null) {
			sb.append(topUpId).append(",");
			preferences.setString(ConfigKey.COMPLETED_PIN_BASED_TOPUP_IDS, sb.toString(), true);
		} else {
			sb.append(preferences.getString(ConfigKey.COMPLETED_PIN_BASED_TOPUP_IDS, true));
			sb.append(topUpId).append(",");
			preferences.setString(ConfigKey.COMPLETED_PIN_BASED_TOPUP_IDS, sb.toString(), true);
		}
	}

	public boolean isPinTopUpCompleted(String topUpId) {
		Boolean isCompleted = false;

		if (preferences.getString(ConfigKey.COMPLETED_PIN_BASED_TOPUP_IDS, true) != null) {
			// The trailing comma is cut before splitting, so "12,15," yields ["12", "15"]; entries
			// must match whole, so "1" does not match "12".
			List<String> completedList = Arrays
					.asList(preferences.getString(ConfigKey.COMPLETED_PIN_BASED_TOPUP_IDS, true).substring(0,
							preferences.getString(ConfigKey.COMPLETED_PIN_BASED_TOPUP_IDS, true).length() - 1)
							.split(","));

			if (completedList.contains(topUpId)) {
				isCompleted = true;
			}
		}

		return isCompleted;
	}

	/**
	 * Apply custom font type
	 */
	private void applyTypefaces() {
		topUpTitleText.setTypeface(FontProvider.bodyTypeface);
		myPhoneNumberText.setTypeface(FontProvider.labelTypeface);
		myTotalText.setTypeface(FontProvider.labelTypeface);

		phoneNumberText.setTypeface(FontProvider.bodyTypeface);
		totalText.setTypeface(FontProvider.bodyTypeface);
		amountText.setTypeface(FontProvider.bodyTypeface);

		infoLine1Text.setTypeface(FontProvider.bodyTypeface);
		infoLine2Text.setTypeface(FontProvider.bodyTypeface);
		sorryLine2Text.setTypeface(FontProvider.bodyTypeface);
		sorryText.setTypeface(FontProvider.bodyTypeface);

		recentHeaderText.setTypeface(FontProvider.labelTypeface);
		dateTimeHeaderText.setTypeface(FontProvider.labelTypeface);
		amountHeaderText.setTypeface(FontProvider.labelTypeface);
		statusHeaderText.setTypeface(FontProvider.labelTypeface);

		submitButton.setTypeface(FontProvider.buttonTypeface);
		finishButton.setTypeface(FontProvider.buttonTypeface);

		statusText.setTypeface(FontProvider.bodyTypeface);
	}

	/**
	 * Shows the recent top-ups, creating a row view for each
	 */
	public void showRecentTopUps() {
		// A null list leaves existing rows as they are; an empty list swaps the table header for
		// the no-history text.
		if (recentTopUps != null) {
			recentTopUpList.removeAllViews(); // Clear any existing views
			recentTopUpList.invalidate();

			int len = recentTopUps.size();

			if (len > 0) {
				hasRecentTopUps = true;
				tableHeaderLayout.setVisibility(View.VISIBLE);
				noRecentTopUpText.setVisibility(View.GONE);
				populateRecentTopUps(len);
			} else {
				tableHeaderLayout.setVisibility(View.GONE);
				noRecentTopUpText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateTopUpStatus(TopupStatus topupStatus, int topUpId) {
		// PENDING has three outcomes. If the id is not in the completed PIN list, it shows a
		// pending message with the stored amount and the check-status button. If the id is in the
		// list and a PIN code is stored, it shows the PIN container with the code and instruction.
		// Otherwise it shows the normal balance layout with submit visible. Only this branch reads
		// topUpId.
		if (topupStatus == TopupStatus.PENDING) {
			if (!isPinTopUpCompleted(Integer.toString(topUpId))) {
				hideRechargeSection();
				checkStatusButton.setVisibility(View.VISIBLE);
				preferences.setString(ConfigKey.TOPUP_STATUS_STRING, "PENDING", true);
				statusText.setText(String.format(getResources().getString(R.string.top_up_pending), preferences
						.getString(ConfigKey.CURRENCY, true),
						preferences.getInt(ConfigKey.PENDING_TOPUP_AMOUNT, true)));
				pendingContainer.setVisibility(View.GONE);
				statusText.setVisibility(View.VISIBLE);
				failContainer.setVisibility(View.GONE);
				submitButton.setVisibility(View.GONE);
			} else {
				if (preferences.getString(ConfigKey.TOPUP_PIN_CODE, true) != null) {
					hideRechargeSection();
					preferences.setString(ConfigKey.TOPUP_STATUS_STRING, "PENDING", true);
					pendingContainer.setVisibility(View.VISIBLE);
					otpText.setText(preferences.getString(ConfigKey.TOPUP_PIN_CODE, true));
					pinInstructionText.setText(preferences.getString(ConfigKey.PIN_BASED_TOPUP_INSTRUCTION, true));
					statusText.setVisibility(View.GONE);
					failContainer.setVisibility(View.GONE);
					checkStatusButton.setVisibility(View.GONE);
					submitButton.setVisibility(View.GONE);
				} else {
					checkBalanceSection();
					pendingContainer.setVisibility(View.GONE);
					failContainer.setVisibility(View.GONE);
					statusText.setVisibility(View.GONE);
					submitButton.setVisibility(View.VISIBLE);
				}
			}

		} else if (topupStatus == TopupStatus.COMPLETED) {
			// Completion sets PENDING_TOPUP_ID to 0 but keeps the event id until
			// sendTopUpSuccessEvent runs, so the success event is sent only while that id is
			// nonzero.
			checkBalanceSection();
			checkStatusButton.setVisibility(View.GONE);
			preferences.setString(ConfigKey.TOPUP_STATUS_STRING, "COMPLETED", true);
			pendingContainer.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			failContainer.setVisibility(View.GONE);
			submitButton.setVisibility(View.VISIBLE);
			statusText.setText(Html.fromHtml((String.format(getResources().getString(R.string.top_up_complete),
					preferences.getString(ConfigKey.CURRENCY, true),
					preferences.getInt(ConfigKey.PENDING_TOPUP_AMOUNT, true)))));
			checkStatusButton.setTextColor(getResources().getColor(R.color.orange));
			Logger.log("Topup", "Topup Id getView" + preferences.getInt(ConfigKey.PENDING_TOPUP_ID, true));
			Logger.log("Topup", "Topup Status Success-Completed Call");
			// With the stored id at 0, the next populateRecentTopUps can adopt a new pending
			// top-up.
			preferences.setInt(ConfigKey.PENDING_TOPUP_ID, 0, true);
			if (preferences.getInt(ConfigKey.PENDING_TOPUP_ID_FOR_EVENT, true) != 0) {
				sendTopUpSuccessEvent();
			}
			resetState();
		} else if (topupStatus == TopupStatus.ERROR) {
			// Error clears the status string and both ids, so a later completion for this top-up
			// sends no success event.
			checkBalanceSection();
			checkStatusButton.setVisibility(View.GONE);
			preferences.setString(ConfigKey.TOPUP_STATUS_STRING, null, true);
			pendingContainer.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			failContainer.setVisibility(View.GONE);
			submitButton.setVisibility(View.VISIBLE);
			statusText.setText(Html.fromHtml(getResources().getString(R.string.top_up_error_message)));
			checkStatusButton.setTextColor(getResources().getColor(R.color.orange));
			Logger.log("Topup", "Topup Id for error " + preferences.getInt(ConfigKey.PENDING_TOPUP_ID, true));
			Logger.log("Topup", "Topup Status Error Call");
			preferences.setInt(ConfigKey.PENDING_TOPUP_ID, 0, true);
			preferences.setInt(ConfigKey.PENDING_TOPUP_ID_FOR_EVENT, 0, true);
			resetState();
		}

	}

	private void sendTopUpSuccessEvent() {
		// The event id is cleared before tracking, so another COMPLETED result for the same top-up
		// does not track it twice; the parameters omit the successful key because includeSuccess
		// is false.
		preferences.setInt(ConfigKey.PENDING_TOPUP_ID_FOR_EVENT, 0, true);
		eventTracker.track(EventTracker.EventType.TOPUP_SUCCESS,
				buildEventParams(false, false));

	}

	final void checkBalanceSection() {
		// The recharge controls show when any recent top-up has been drawn or the balance is at
		// least the minimum. Example: with no history, a balance of "3.5" against a minimum of "5"
		// hides them.
		if (hasRecentTopUps
				|| (Double.parseDouble(preferences.getString(ConfigKey.BALANCE, true))) >= (Double
						.parseDouble(preferences.getString(ConfigKey.MIN_TOPUP, true)))) {
			showRechargeSection();
		} else {
			hideRechargeSection();
		}
	}

	private void showRechargeSection() {
		rechargeSection.setVisibility(View.VISIBLE);
		selectedOperatorSection.setVisibility(View.VISIBLE);
		operatorsTextView.setVisibility(View.VISIBLE);
	}

	private void hideRechargeSection() {
		rechargeSection.setVisibility(View.GONE);
		selectedOperatorSection.setVisibility(View.GONE);
		operatorsTextView.setVisibility(View.GONE);
	}

	private void populateRecentTopUps(int len) {

		// hasPendingTopUp turns true once the stored pending id is adopted or matched;
		// pendingTopUpFound records any pending row seen before that; pendingId and pendingAmount
		// keep the first pending row.
		boolean hasPendingTopUp = false;
		boolean pendingTopUpFound = false;
		int lastPendingTopUpId = preferences.getInt(ConfigKey.PENDING_TOPUP_ID, true);
		int pendingId = 0;
		String pendingAmount = null;

		String displayCurrecnyCode = preferences.getString(ConfigKey.CURRENCY, true);
		if (TextUtils.isEmpty(displayCurrecnyCode)) {
			displayCurrecnyCode = "";
		}
		// Only the first maxRecentItems campaigns are drawn and checked for a pending top-up.
		if (len > maxRecentItems) {
			len = maxRecentItems;
		}

		for (int i = 0; i < len; i++) {
			// A pending campaign whose id is in the completed PIN list is drawn as completed and
			// is not treated as pending below.
			if (recentTopUps.get(i).isPending() && isPinTopUpCompleted(String.valueOf(recentTopUps.get(i).getCampaignId()))) {
				recentTopUps.get(i).setPending(false);
				recentTopUps.get(i).setTopup(true);
			}

			// Track the first pending top-up, or stop once the stored pending one is matched
			if (!hasPendingTopUp && recentTopUps.get(i).isPending()) {
				Logger.log("TopUpActivity",
						"pending topup id: " + recentTopUps.get(i).getCampaignId());
				pendingTopUpFound = true;
				if (pendingId == 0) {
					pendingId = recentTopUps.get(i).getCampaignId();
					pendingAmount = String.valueOf(recentTopUps.get(i).getAmount());
				}
				// With nothing stored, the first pending row is adopted and stored as id, event id
				// and amount; the amount goes back through Integer.parseInt.
				if (lastPendingTopUpId == 0) {
					lastPendingTopUpId = recentTopUps.get(i).getCampaignId();
					pendingAmount = String.valueOf(recentTopUps.get(i).getAmount());
					preferences.setInt(ConfigKey.PENDING_TOPUP_ID, lastPendingTopUpId, true);
					preferences.setInt(ConfigKey.PENDING_TOPUP_ID_FOR_EVENT, lastPendingTopUpId, true);
					preferences.setInt(ConfigKey.PENDING_TOPUP_AMOUNT, Integer.parseInt(pendingAmount), true);
					hasPendingTopUp = true;
					pendingTopUpFound = true;
				} else if (lastPendingTopUpId != 0 && lastPendingTopUpId == recentTopUps.get(i).getCampaignId()) {
					hasPendingTopUp = true;
					pendingTopUpFound = true;
				}
			}
			View newView = inflater.inflate(R.layout.recent_top_up, recentTopUpList, false);
			TextView dateTimeText = (TextView) newView.findViewById(R.id.date_time_textview);
			TextView amountText = (TextView) newView.findViewById(R.id.amount_textview);
			TextView statusText = (TextView) newView.findViewById(R.id.status_textview);

			dateTimeText.setTypeface(FontProvider.bodyTypeface);
			amountText.setTypeface(FontProvider.bodyTypeface);
			statusText.setTypeface(FontProvider.bodyTypeface);

			// Converts the redeemedOn UTC timestamp into the short "d MMM''yy h:mma" display form.
			dateTimeText.setText("" + (TimeConverter.getParsedTimeFormatted(recentTopUps.get(i).getRedeemedOn(),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "d MMM''yy h:mma", false, false)));
			amountText.setText(displayCurrecnyCode + recentTopUps.get(i).getAmount());
			statusText.setText("" + (recentTopUps.get(i).isPending() ? getResources().getString(R.string.pending) :
					getResources().getString(R.string.completed)));

			recentTopUpList.addView(newView);
		}

		// A pending row was seen but the stored id matched none of the drawn rows, so the first
		// pending row replaces it. Example: stored 7 and only row 9 pending leave 9 stored.
		if (!hasPendingTopUp && pendingTopUpFound) {
			preferences.setInt(ConfigKey.PENDING_TOPUP_ID, pendingId, true);
			preferences.setInt(ConfigKey.PENDING_TOPUP_ID_FOR_EVENT, pendingId, true);
			preferences.setInt(ConfigKey.PENDING_TOPUP_AMOUNT, Integer.parseInt(pendingAmount), true);
			lastPendingTopUpId = pendingId;
		}
		// Polling starts only when a pending row was seen and it is not already running.
		if (pendingTopUpFound && !pinTopUpHelper.isPolling()) {
			pinTopUpHelper.startPolling();
		}
		// With no stored id only the balance is checked; otherwise the status is PENDING if any
		// pending row was seen, else COMPLETED. Example: stored 7 and no pending rows give
		// COMPLETED for 7, which clears the stored id.
		if (lastPendingTopUpId == 0) {
			checkBalanceSection();
		} else {
			updateTopUpStatus(pendingTopUpFound ? TopupStatus.PENDING : TopupStatus.COMPLETED, lastPendingTopUpId);
		}
	}

	public void updateBalanceDisplay() {
		// When the balance suffices, the total shows the balance converted to data via DATA_RATE
		// plus the currency value to two decimals, and the recharge controls show only while no
		// pending id is stored. Otherwise the total shows the data amount alone and the status
		// line states the minimum, also converted to data.
		if (hasRecentTopUps
				|| (Double.parseDouble(preferences.getString(ConfigKey.BALANCE, true))) >= (Double
						.parseDouble(preferences.getString(ConfigKey.MIN_TOPUP, true)))) {
			FormattedNumber formattedData = ByteScale.format(
					Utils.toByteCount(preferences.getString(ConfigKey.DATA_RATE, true),
							preferences.getString(ConfigKey.BALANCE, true)), " ",
					true, false, CaseMode.NO_FORMATTING);
			totalText.setText(String.format(getResources().getString(R.string.total_balance),
					formattedData.getText(), preferences.getString(ConfigKey.CURRENCY, true)
							+ Utils.formatNumber(2, false,
									preferences.getString(ConfigKey.BALANCE, true))));
			if (preferences.getIntValue(ConfigKey.PENDING_TOPUP_ID) == 0) {
				rechargeSection.setVisibility(View.VISIBLE);
				assumeRateText.setVisibility(View.VISIBLE);
				selectedOperatorSection.setVisibility(View.VISIBLE);
				operatorsTextView.setVisibility(View.VISIBLE);
			} else {
				rechargeSection.setVisibility(View.GONE);
				assumeRateText.setVisibility(View.GONE);
				selectedOperatorSection.setVisibility(View.GONE);
				operatorsTextView.setVisibility(View.GONE);
			}
		} else {
			FormattedNumber formattedData = ByteScale.format(
					Utils.toByteCount(preferences.getString(ConfigKey.DATA_RATE, true),
							preferences.getString(ConfigKey.BALANCE, true)),
					" ", true, false, CaseMode.NO_FORMATTING);
			FormattedNumber formattedMinTopUp = ByteScale.format(
					Utils.toByteCount(preferences.getString(ConfigKey.DATA_RATE, true),
							preferences.getString(ConfigKey.MIN_TOPUP, true)),
					null, true, false, CaseMode.NO_FORMATTING);
			totalText.setText(formattedData.getText());
			rechargeSection.setVisibility(View.GONE);
			assumeRateText.setVisibility(View.GONE);
			selectedOperatorSection.setVisibility(View.GONE);
			operatorsTextView.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(Html.fromHtml(String.format(
					getResources().getString(R.string.insufficient_amount_text), formattedMinTopUp.getText())));
		}
	}

	public void resetState() {
		// Rewrites only the total line after a completion or an error, leaving visibility as it
		// is.
		FormattedNumber formattedData = ByteScale.format(
				Utils.toByteCount(preferences.getString(ConfigKey.DATA_RATE, true),
						preferences.getString(ConfigKey.BALANCE, true)),
				null, true, false, CaseMode.NO_FORMATTING);
		totalText.setText(String.format(getResources().getString(R.string.total_balance),
				formattedData.getText(), preferences.getString(ConfigKey.CURRENCY, true)
						+ Utils.formatNumber(2, false,
								preferences.getString(ConfigKey.BALANCE, true))));
	}

	public Map<String, Object> buildEventParams(boolean success, boolean includeSuccess) {
		// The amount key carries the balance formatted as data, not the top-up amount; successful
		// is "1" or "0" only when includeSuccess is true; totalBalance joins the raw balance
		// string with the escaped currency.
		FormattedNumber formattedData = ByteScale.format(
				Utils.toByteCount(preferences.getString(ConfigKey.DATA_RATE, true),
						preferences.getString(ConfigKey.BALANCE, true)), null,
				true, false, CaseMode.NO_FORMATTING);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(EventTracker.EventKey.amount.toString(), formattedData.getText());

		if (includeSuccess) {
			params.put(EventTracker.EventKey.successful.toString(), success ? "1" : "0");
		}

		params.put(EventTracker.EventKey.totalBalance.toString(), preferences.getString(ConfigKey.BALANCE, true) +
				Utils.toUnicodeEscape(preferences.getString(ConfigKey.CURRENCY, true), 0));

		return params;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Removes the currency prefix before parsing, e.g. "USD20" becomes "20" and then 20 for
		// the rate lookup; Integer.parseInt throws if what remains is not an integer. Submit is
		// enabled only when both amount and rate are non-empty.
		selectedAmount = parent.getItemAtPosition(position).toString()
				.replace(preferences.getString(ConfigKey.CURRENCY, true), "");
		selectedRate = denominationProvider.getDenomination(operatorId, Integer.parseInt(selectedAmount));
		setSubmitEnabled(!TextUtils.isEmpty(selectedAmount) && !TextUtils.isEmpty(selectedRate));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onEvent(RewardKind kind) {
		// Only RUNNING_COUNTER hides the spinner, but every kind redraws the balance.
		if (kind == (RewardKind.RUNNING_COUNTER)) {
			findViewById(R.id.progress).setVisibility(View.GONE);
		}
		Logger.log("TopUpActivity",
				"updateBalance callback in topupactivity");
		updateBalanceDisplay();
	}

	@Override
	public void onDataLoaded(boolean dataExist) {
	}

	@Override
	public void onTopUpStatus(int topUpId, final String success, String error) {
		// The button is re-enabled on every result. The success string is compared
		// case-insensitively, and an unknown value leaves the shown status unchanged. refresh
		// always runs last, redrawing the rows and possibly running updateTopUpStatus again
		// through populateRecentTopUps.
		AppUtils.setViewEnabled(checkStatusButton, true);
		if (success != null) {
			if (success.equalsIgnoreCase(TopupStatus.ERROR.toString())) {
				checkStatusButton.setTextColor(getResources().getColor(R.color.orange));
				updateTopUpStatus(TopupStatus.ERROR, topUpId);
			} else if (success.equalsIgnoreCase(TopupStatus.PENDING.toString())) {
				checkStatusButton.setTextColor(getResources().getColor(R.color.orange));
				updateTopUpStatus(TopupStatus.PENDING, topUpId);
			} else if (success.equalsIgnoreCase(TopupStatus.COMPLETED.toString())) {
				checkStatusButton.setTextColor(getResources().getColor(R.color.orange));
				updateTopUpStatus(TopupStatus.COMPLETED, topUpId);
				Logger.log("Topup", "Topup Id inside topupStatus: " + preferences.getInt(ConfigKey.PENDING_TOPUP_ID, true));
				Logger.log("Topup", "Topup Status Success-Completed Call");
			} else {
				if (error != null && !error.isEmpty()) {
					checkStatusButton.setTextColor(getResources().getColor(R.color.orange));
				}
			}
		}
		refresh();
	}

	@Override
	public void onRefreshed(boolean showAlert) {
		// Ends the wait begun in onCreate when canShowDenominations was true.
		findViewById(R.id.progress).setVisibility(View.GONE);
		loadDenominations();
	}

	void setSubmitEnabled(boolean isEnabled) {
		// A disabled button is shown at half opacity.
		if (isEnabled) {
			submitButton.setAlpha(1);
			submitButton.setEnabled(true);
		} else {
			submitButton.setAlpha((float) 0.5);
			submitButton.setEnabled(false);
		}
	}

	private void loadDenominations() {
		boolean canEnable = false;
		// The limit is computed once per call and filters every operator's amounts below.
		int maxTopup = getAvailableTopUpLimit();
		amountOptions = new ArrayList<>();
		String temp = preferences.getString(ConfigKey.OPERATOR_ID_FOR_DENOMINATION, true);
		List<Operator> operators = denominationProvider.getDenominations();
		// this.operators is the field and operators is the provider's list; the field is cleared
		// and rebuilt on each call, with each provider entry becoming a new OperatorItem.
		this.operators.clear();
		if (operators != null && operators.size() > 0) {
			for (Operator operatorData : operators) {
				selectedOperator = new OperatorItem();
				selectedOperator.setName(operatorData.getOperatorName());
				selectedOperator.setId(operatorData.getOperatorId());
				this.operators.add(selectedOperator);
			}
			operatorPopup.setAdapter(new OperatorSpinnerAdapter(TopUpActivity.this, this.operators));
			// With a stored operator id, its position is looked up; if it is not found, the first
			// operator is used, its label stays empty and its name becomes the link text instead
			// of the change text.
			if (temp != null) {
				operatorText.setText(Html.fromHtml(getResources().getString(R.string.top_up_change)));
				operatorText.setBackgroundColor(Color.TRANSPARENT);
				arrowIcon.setVisibility(View.GONE);
				operatorText.setPaintFlags(operatorText.getPaintFlags()
						| Paint.UNDERLINE_TEXT_FLAG);
				operatorText.setTextColor(getResources().getColor(R.color.orange));

				int pos = -1;
				for (int i = 0; i < this.operators.size(); i++) {

					if (this.operators.get(i).getId().equals(temp)) {
						pos = i;
						break;
					}
				}
				OperatorItem item = this.operators.get(pos == -1 ? 0 : pos);
				selectedOperatorText.setText(pos == -1 ? "" : item.getName());
				operatorName = item.getName();
				operatorId = item.getId();
				operatorText.setText(pos == -1 ? operatorName : Html.fromHtml(getResources().getString(
						R.string.top_up_change)));
				denominations = denominationProvider.getAmounts(operatorId);
				// Keeps only amounts up to the limit. Example: limit 30 and amounts 10, 20 and 50
				// give "USD10" and "USD20".
				for (Integer amount : denominations) {
					if (amount <= maxTopup) {
						amountOptions.add(preferences.getString(ConfigKey.CURRENCY, true)
								+ amount.intValue());
					}
				}
				setupAmountAdapter();
				showSelectedAmount(0);
			} else {
				// With no stored operator, the first one is used and its name is shown on the
				// link.
				selectedOperatorText.setText("");
				operatorName = this.operators.get(0).getName();
				operatorId = this.operators.get(0).getId();
				operatorText.setText(this.operators.get(0).getName());
				denominations = denominationProvider.getAmounts(operatorId);
				for (Integer amount : denominations) {
					if (amount <= maxTopup) {
						amountOptions.add(preferences.getString(ConfigKey.CURRENCY, true)
								+ amount.intValue());
					}
				}
				setupAmountAdapter();
				showSelectedAmount(0);
			}
			// Submit is enabled only when at least one amount fits the limit.
			canEnable = amountOptions.size() > 0 ? true : false;
			setSubmitEnabled(canEnable);
		} else {
			// With no operators both popups get empty lists, showSelectedAmount(0) leaves the
			// amount label blank and submit stays disabled.
			operatorPopup.setAdapter(new OperatorSpinnerAdapter(TopUpActivity.this, this.operators));
			setupAmountAdapter();
			showSelectedAmount(0);
			setSubmitEnabled(canEnable);
		}
	}

}
