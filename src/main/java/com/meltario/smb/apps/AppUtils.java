/*
 * Static helpers that either start an installed package or send the user to its store listing with
 * optional referral parameters, check whether a package is installed or the timer service is
 * running, and keep per-package install times as one JSON string in AppSettings. The install-time
 * helpers share that stored object: saving writes an entry, reading returns 0 when nothing usable
 * is stored, the elapsed-time helper builds on the reader, and removal deletes an entry. The rest
 * is process-wide static state (package names, view infos, state codes, labels, flags, a uid) held
 * through plain setters and getters.
 */
package com.meltario.smb.apps;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.DataLimitMapping;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Content;
import com.meltario.freeway.android.R;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
	private static Map<Integer, Integer> stateCodes = new HashMap<Integer, Integer>();
	private static List<Content> pendingAppInfos = new ArrayList<Content>();
	private static Map<Integer, String> labels = new HashMap<Integer, String>();

	private static List<String> packageNames = new ArrayList<String>();
	private static Map<Integer, Content> viewInfos = new HashMap<Integer, Content>();
	private static int appUid = 0;
	private static boolean appsLoaded = false;
	private static boolean launchFlag = false;
	private static boolean forceUpgrade = false;

	/**
	 * Three outcomes: an installed, enabled package is started; an installed but disabled one
	 * opens its app details settings; a package that is not installed opens its store page.
	 * DataLimitMapping.selectedPackage is cleared after either branch.
	 */
	public static void launchOrInstall(String packageName, Context context,
			boolean isAddReferral, String campaignSource,String mBCCODE) {
		if (isPackageInstalled(packageName, context)) {
			Intent intent = null;
			PackageManager pm = context.getPackageManager();
			try {
				// If the package disappears between the installed check and this lookup,
				// NameNotFoundException is caught below and nothing is launched.
				boolean enabled = pm.getApplicationInfo(packageName,
						PackageManager.GET_ACTIVITIES).enabled;
				if (enabled) {
					intent = context.getPackageManager()
							.getLaunchIntentForPackage(packageName);
					// A package with no launcher activity still gets a MAIN intent limited to that
					// package, so the system resolves it or throws ActivityNotFoundException,
					// which shows the can_not_launch toast.
					if (intent == null) {
						intent = new Intent(Intent.ACTION_MAIN);
						intent.setPackage(packageName);
					}
				} else {
					// Disabled apps open their settings page instead
					intent = new Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(
							Uri.parse("package:" + packageName));
				}

				if (intent != null && context != null) {
					// NEW_TASK is needed to start from a non-activity context, and CLEAR_TASK
					// clears the target's existing task before the activity starts.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
		        	Utils.showToastResource(R.string.can_not_launch,
							Toast.LENGTH_SHORT, false);
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			} catch (ActivityNotFoundException e) {
				Utils.showToastResource(R.string.can_not_launch,
						Toast.LENGTH_SHORT, false);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			String urlParameters = "";
			// Example: campaign "spring" and code "42" give
			// "utm_source=FREEWAY&utm_campaign=spring&utm_userid=42", which becomes
			// "&referrer=utm_source%3DFREEWAY%26utm_campaign%3Dspring%26utm_userid%3D42".
			if (isAddReferral) {
				urlParameters = "utm_source=FREEWAY";
				if (!TextUtils.isEmpty(campaignSource)) {
					urlParameters = urlParameters + "&utm_campaign="
							+ campaignSource;
				}

				if (!TextUtils.isEmpty(mBCCODE)) {
					urlParameters = urlParameters + "&utm_userid="
							+ mBCCODE;
				}
				final String referralAppend = urlParameters;

				// Encoding the whole string keeps its '=' and '&' inside the single referrer value
				// instead of splitting it into separate parameters of the store URL.
				try {
					urlParameters = "&referrer="
							+ URLEncoder.encode(referralAppend, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// If encoding fails, the link is built with no referrer at all.
					urlParameters = "";
					e.printStackTrace();
				}
			}
			String appLink;
			try {
				// The market scheme needs a store app to handle it; without one,
				// ActivityNotFoundException switches to the web URL with the same parameters.
				appLink = "market://details?id=" + packageName
						+ urlParameters;
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(appLink));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				// No store app available, fall back to the web store
				appLink = "https://play.google.com/store/apps/details?id="
						+ packageName + urlParameters;
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(appLink));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			Logger.debug("Utility", "market App Link: " + appLink);
		}
		DataLimitMapping.selectedPackage = "";
	}

	/**
	 * Returns true only when getPackageInfo completes without throwing; any exception counts as
	 * not installed.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static boolean isTimerServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, and the match compares full class
		// names.
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (FreewayManageTimerService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static void setAppsLoaded(boolean b) {
		appsLoaded = b;

	}

	public static boolean getAppsLoaded() {
		return appsLoaded;
	}

	public static void setLaunchFlag(boolean b) {
		launchFlag = b;
	}

	public static void setStateCodes(Map<Integer, Integer> stateCodes) {
		AppUtils.stateCodes = stateCodes;
	}

	public static boolean getForceUpgrade() {
		return forceUpgrade;
	}

	public static void setForceUpgrade(boolean forceUpgrade) {
		AppUtils.forceUpgrade = forceUpgrade;
	}

	public static void setViewInfos(Map<Integer, Content> viewInfos2) {
		viewInfos = viewInfos2;
	}

	public static Map<Integer, Content> getViewInfos() {
		return viewInfos;
	}

	public static List<String> getPackageNames() {
		return packageNames;
	}

	public static void setPackageNames(List<String> packageNames) {
		AppUtils.packageNames = packageNames;
	}

	/**
	 * Returns 0 when the app's own package lookup fails.
	 */
	public static int getOwnUid(Context context) {
		String PACKAGE_NAME;
		int uid = 0;
		try {
			PACKAGE_NAME = context.getPackageName();
			uid = context.getPackageManager().getApplicationInfo(PACKAGE_NAME,
					0).uid;
		} catch (NameNotFoundException e) {
			Logger.error("Utility", "Package Name Not Found.");
		}
		return uid;
	}

	/**
	 * After this, getPackageNames and getViewInfos return null until their setters run again.
	 * Labels, flags and the uid are left unchanged.
	 */
	public static void clearState() {
		packageNames = null;
		viewInfos = null;
		stateCodes = null;
	}

	public static int getAppUid() {
		return appUid;
	}

	public static void setAppUid(int appUid) {
		AppUtils.appUid = appUid;
	}

	/**
	 * A null view is ignored.
	 */
	public static void setViewEnabled(View view, boolean b) {
		if (view != null) {
			view.setEnabled(b);

		}

	}

	public static void setLabels(Map<Integer, String> labels) {
		AppUtils.labels = labels;
	}

	/**
	 * Stored shape: {"com.example":{"installtime":1700}}. Other packages' entries and other fields
	 * inside this package's object are kept; only installtime is overwritten. If the stored string
	 * is not valid JSON, the JSONException is caught and nothing is written.
	 */
	public static void saveInstallationTime(String packageName,
			AppSettings appPrefs, long installTime) {
		String appsInstallationTime = appPrefs.getString(
				AppSettings.ConfigKey.APPS_INSTALLATION_TIME, true);
		JSONObject appsInstallTime = null;
		try {
			if (TextUtils.isEmpty(appsInstallationTime)) {
				appsInstallTime = new JSONObject();
			} else {
				appsInstallTime = new JSONObject(appsInstallationTime);
			}
			JSONObject installTimeDetail = appsInstallTime
					.optJSONObject(packageName);
			if (installTimeDetail == null) {
				installTimeDetail = new JSONObject();
			}
			installTimeDetail.put("installtime", installTime);
			appsInstallTime.put(packageName, installTimeDetail);
			appPrefs.putString(AppSettings.ConfigKey.APPS_INSTALLATION_TIME,
					appsInstallTime.toString(), true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when the preference is empty, the package has no entry, the entry lacks
	 * installtime, or the stored JSON does not parse.
	 */
	public static long getInstallationTime(String packageName,
			AppSettings appPrefs) {
		long installTime = 0;
		JSONObject appsInstallTime = null;
		String appsInstallationTime = appPrefs.getString(
				AppSettings.ConfigKey.APPS_INSTALLATION_TIME, true);
		try {
			if (!TextUtils.isEmpty(appsInstallationTime)) {
				appsInstallTime = new JSONObject(appsInstallationTime);
				JSONObject installTimeDetail = appsInstallTime
						.optJSONObject(packageName);
				if (installTimeDetail != null) {
					installTime = installTimeDetail.optLong("installtime", 0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return installTime;
	}

	/**
	 * With no stored time the result is 0. Example: stored 1000 and now 4000 give 3000. If the
	 * clock is behind the stored value, for example now 500, the negative result is clamped to 0.
	 */
	public static long getMillisSinceInstall(String packageName,
			AppSettings appPrefs) {
		long installationTime = getInstallationTime(packageName, appPrefs);
		long timeElapsedInMillis = 0;
		if (installationTime > 0) {
			timeElapsedInMillis = System.currentTimeMillis() - installationTime;
			if (timeElapsedInMillis < 0) {
				timeElapsedInMillis = 0;
			}
		}
		return timeElapsedInMillis;
	}

	/**
	 * isNull is true both for a missing key and for a JSON null value, so the preference is
	 * rewritten only when a real entry was removed.
	 */
	public static void removeInstallationTime(String packageName,
			AppSettings appPrefs) {
		String appsInstallationTime = appPrefs.getString(
				AppSettings.ConfigKey.APPS_INSTALLATION_TIME, true);
		try {
			if (!TextUtils.isEmpty(appsInstallationTime)) {
				JSONObject appsInstallTime = new JSONObject(
						appsInstallationTime);
				if (appsInstallTime != null
						&& !appsInstallTime.isNull(packageName)) {
					appsInstallTime.remove(packageName);
					appPrefs.putString(AppSettings.ConfigKey.APPS_INSTALLATION_TIME,
							appsInstallTime.toString(), true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
