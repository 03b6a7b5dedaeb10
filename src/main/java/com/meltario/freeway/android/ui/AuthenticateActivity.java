/*
 * Drives phone-number sign-in. On a fresh start, with no stored country and number and no isResume
 * extra, it reads the SIM's number and country, matches the country against the bundled JSON list,
 * trims the country prefix from the number, and opens either the OTP screen or the number-entry
 * screen; otherwise it opens the number-entry screen. Fragments are swapped through
 * replaceContent, which records currentFragment so incoming codes and the back button reach the
 * visible screen. An SMS receiver is registered in onCreate and released in onDestroy.
 */
package com.meltario.freeway.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings.ConfigKey;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.WebApiCalls.RequestOptions;
import com.meltario.freeway.android.ui.fragments.AuthenticateFragment;
import com.meltario.freeway.android.ui.fragments.OtpFragment;
import com.meltario.smb.apps.AppUtils;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateActivity extends BaseLauncherActivity {

	private String countryCode, countryName, phoneNumber;
	private RequestOptions controller;
	private Fragment currentFragment;
	private Handler uiHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// detectDeviceNumber must run before the next calls because it fills phoneNumber,
		// countryCode and countryName, which they read.
		if (!hasSavedCredentials() && !getIntent().getBooleanExtra("isResume", false)) {
			if (detectDeviceNumber()) {
				// Reached only after detection succeeded, so phoneNumber and countryCode are
				// non-empty here; the trimmed number then goes to the OTP screen when it has no
				// leading + and more than six characters.
				showNoInternetDialog();
				showFragment(openFreeway(), new Bundle());
			} else {
				showFragment(false, new Bundle());
			}
		} else {
			showFragment(false, new Bundle());
		}
		IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");

		// Must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(smsReceiver, intentFilter);
	}

	/**
	 * Strips the country prefix from the detected phone number.
	 */
	private void showNoInternetDialog() {
		Utils.showToast("Auto Detected Device Phone Number: " + phoneNumber, Toast.LENGTH_LONG, true);
		Logger.log("AuthenticateActivity", "Auto Detected Device Phone Number: " + phoneNumber);
		// Numbers of ten characters or fewer are left as they are. With country code "+1":
		// "+15551234567" has 12 characters and starts with "+1", so two characters go, leaving
		// "5551234567"; "15551234567" has no +, so the digit "1" is matched and cut, giving the
		// same result; "+1555123456" has only 11 characters, so just the + is dropped.
		if (phoneNumber.length() > 10) {
			if (phoneNumber.startsWith("+")) {
				if (phoneNumber.startsWith(countryCode)) {
					if (phoneNumber.length() >= 12) {
						phoneNumber = phoneNumber.substring(countryCode.length());
					} else {
						phoneNumber = phoneNumber.substring(1);
					}
				} else {
					phoneNumber = phoneNumber.substring(1);
				}
			} else {
				String temp = countryCode.substring(1);
				if (phoneNumber.startsWith(temp)) {
					phoneNumber = phoneNumber.substring(temp.length());
				}
			}
		}
	}

	/**
	 * Whether the phone number has no leading + and is longer than six characters.
	 */
	private boolean openFreeway() {
		return !phoneNumber.startsWith("+") && phoneNumber.length() > 6;
	}

	/**
	 * Whether country code, country name and phone number are all stored.
	 */
	private boolean hasSavedCredentials() {
		return !TextUtils.isEmpty(preferences.getString(ConfigKey.COUNTRY_CODE, true))
				&& !TextUtils.isEmpty(preferences.getString(ConfigKey.COUNTRY_NAME, true))
				&& !TextUtils.isEmpty(preferences.getString(ConfigKey.PHONE_NUMBER, true));
	}

	/**
	 * currentFragment must stay in step with what fills the root content view, because submitOtp
	 * and onBackPressed branch on its type.
	 */
	public void replaceContent(Fragment fragment) {
		currentFragment = fragment;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, currentFragment);
		ft.commit();
	}

	public void showFragment(boolean otp, Bundle args) {
		if (otp) {
			args.putString("countryCode", countryCode);
			args.putString("countryName", countryName);
			// The key is spelled phoneNumer, so the receiving fragment has to read it under
			// exactly that name.
			args.putString("phoneNumer", phoneNumber);
			Fragment otpFragment = new OtpFragment();
			otpFragment.setArguments(args);
			replaceContent(otpFragment);
		} else {
			Fragment authenticateFragment;
			// Code and name are passed only when detection found a code; both branches build the
			// same fragment type.
			if (!TextUtils.isEmpty(countryCode)) {
				args.putString("countryCode", countryCode);
				args.putString("countryName", countryName);
				authenticateFragment = new AuthenticateFragment();
			} else {
				authenticateFragment = new AuthenticateFragment();
			}
			authenticateFragment.setArguments(args);
			replaceContent(authenticateFragment);
		}
	}

	public RequestOptions checkBuildExpiry() {
		return controller = plainRequestHelper;
	}

	@Override
	public Handler getUiHandler() {
		return uiHandler = handler;
	}

	@Override
	protected void submitOtp(String otp, boolean fromSms) {
		// Codes go to whichever of the two fragment types is showing; with any other fragment, or
		// none, the code is dropped.
		if (currentFragment instanceof AuthenticateFragment) {
			((AuthenticateFragment) currentFragment).setOtp(otp, fromSms);
		} else if (currentFragment instanceof OtpFragment) {
			((OtpFragment) currentFragment).setOtp(otp, fromSms);
		}
	}

	private boolean detectDeviceNumber() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumber = manager.getLine1Number();
		String isoCode = manager.getSimCountryIso();
		Logger.log("AuthenticateActivity", "AutoDetectedNumber : " + phoneNumber + " isoCode : " + isoCode);
		List<CountryEntry> countries = showLoadingAndFetchCatalog();
		if (!TextUtils.isEmpty(isoCode)) {
			for (CountryEntry countryEntry : countries) {
				// ISO names are compared case-insensitively and the first match wins; with an
				// empty SIM ISO the list is loaded but never searched.
				if (countryEntry.getIsoName().toLowerCase().equals(isoCode.toLowerCase())) {
					this.countryName = countryEntry.getName();
					this.countryCode = countryEntry.getCode();
					break;
				}
			}
		}
		return !TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(countryCode);
	}

	/**
	 * Reads the bundled country list from the raw "countrycode" resource.
	 */
	public List<CountryEntry> showLoadingAndFetchCatalog() {
		List<CountryEntry> entries = new ArrayList<AuthenticateActivity.CountryEntry>();
		BufferedReader reader = null;
		String catalog = "";
		try {
			reader = new BufferedReader(new InputStreamReader((getResources()
					.openRawResource(getResources().getIdentifier("countrycode", "raw", getPackageName())))));
			String mLine;
			while ((mLine = reader.readLine()) != null) {
				catalog += mLine;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			// Parsing sits in finally, so it runs even after a read error; text that does not
			// parse throws a JSONException, caught below, and an empty list is returned, while a
			// bad element part-way keeps the entries already added.
			try {
				JSONArray countriesJsonArray = new JSONObject(catalog).optJSONArray("countries");
				for (int i = 0; i < countriesJsonArray.length(); i++) {
					JSONObject object = countriesJsonArray.getJSONObject(i);
					entries.add(new CountryEntry(object.optString("code"), object.optString("name"), object
							.optString("isoname")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return entries;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(smsReceiver);
	}

	@Override
	public void onBackPressed() {
		// Back from the OTP screen, or from the number-entry screen when it reports it is not the
		// self-verification page, relaunches FreewayLauncherActivity with isResume and closes this
		// activity; any other case switches to the OTP screen.
		if ((currentFragment instanceof OtpFragment)
				|| ((currentFragment instanceof AuthenticateFragment) && ((AuthenticateFragment) currentFragment).isNotSelfVerificationPage())) {
			Intent intent = new Intent(this, FreewayLauncherActivity.class);
			intent.putExtra("isResume", true);
			startActivity(intent);
			finish();
		} else {
			showFragment(true, new Bundle());
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// For message 1008 the timer service is started unless already running; every message is
		// still passed on to the superclass.
		case 1008:
			if (!AppUtils.isTimerServiceRunning(this))
				startService(new Intent(this, FreewayManageTimerService.class));
			break;
		}
		return super.handleMessage(msg);
	}

	/**
	 * Non-static holder for one country from the bundled list; the constructor takes code first,
	 * then name, then ISO name.
	 */
	public class CountryEntry {
		private String name;
		private String code;
		private String isoName;

		public CountryEntry(String code, String name, String isoName) {
			this.code = code;
			this.name = name;
			this.isoName = isoName;
		}

		public String getName() {
			return name;
		}

		public String getCode() {
			return code;
		}

		public String getIsoName() {
			return isoName;
		}
	}
}
