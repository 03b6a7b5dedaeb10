/*
 * Static helpers for an Android app. They launch Play Store, browser and email intents, show
 * toasts and look up resources through a lazily filled application context, and find the
 * foreground app with a method chosen by API level. They also convert data amounts between units,
 * measure per-UID traffic, keep locale preferences in sync and cache device facts. Several results
 * live in static fields and need a set call order: checkUsageStatsSupport must run before the
 * foreground checks and checkUsageAccessGranted read its flag, and initParallelSpaceState must run
 * before isParallelSpace. Locale methods read and write the AppSettings instance returned by
 * ServiceLocator.
 */
package com.meltario.freeway.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.widget.Toast;

import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;
import com.core.lib.service.ServiceLocator;
import com.core.lib.app.ContextProvider;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.meltario.freeway.android.util.ByteScale;
import com.meltario.freeway.android.util.RootDetector;
import com.meltario.freeway.android.util.UnitFactors;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Only static members, so all cached values below are shared by every caller in the process.
 */
public class Utils {

	/**
	 * Repeating key for decodeHexXor; its bytes are captured once into xorKeyBytes when the class
	 * initializes.
	 */
	private static String xorKey = "XOR_KEY_PLACEHOLDER";

	/**
	 * Cached by fetchAdvertisingId once a non-empty id has been obtained; stays null until then.
	 */
	private static String advertisingId = null;
	/**
	 * Cached by getDeviceId after the first non-null answer, so later calls skip the
	 * TelephonyManager lookup.
	 */
	private static String deviceId = null;
	/**
	 * Written only by checkUsageAccessGranted; false until that method runs and finds the
	 * operation allowed.
	 */
	private static boolean usageAccessGranted = false;
	/**
	 * Written only by checkUsageStatsSupport; while false on API 21 or lower, the foreground
	 * checks fall back to ActivityManager.
	 */
	private static boolean usageStatsSupported = false;
	/**
	 * Starts true and is set false only on the pre-M path of getUidTrafficBytes when TrafficStats
	 * returns a negative total.
	 */
	private static boolean trafficStatsSupported = true;

	/**
	 * Null means not yet computed; isRunningInParallelSpace fills it on first call and reuses it
	 * afterwards.
	 */
	private static ParallelSpaceState parallelSpaceState;
	/**
	 * Null until initParallelSpaceState runs, and isParallelSpace answers false while it is null.
	 */
	private static HostCheckState hostCheckState;

	/**
	 * Read at class load, so it can be null if the class loads before the application context
	 * exists; getStringResource, showToast, showToastResource and getColor refill it when null.
	 */
	private static Context appContext = SponsoredDataApplication
			.getAppContext();

	/**
	 * Turns each pair of hex digits into one byte, high digit shifted left by four; for example
	 * "4a0f" gives {0x4A, 0x0F}. The input is expected to hold an even number of digits.
	 */
	private static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	private static byte[] xorKeyBytes = xorKey.getBytes();

	// Decodes a hex string and XORs each byte with the repeating key
	public static String decodeHexXor(String encodedString) {
		// Null or empty input returns the empty string without touching the key; otherwise the
		// XORed bytes are turned into text with the platform default charset.
		String decodedString = "";
		if (!TextUtils.isEmpty(encodedString)) {
			byte[] cipherBytes = hexToBytes(encodedString);
			for (int i = 0; i < cipherBytes.length; i++) {
				cipherBytes[i] = (byte) (cipherBytes[i] ^ xorKeyBytes[i % xorKey.length()]);
			}
			decodedString = new String(cipherBytes);
		}
		return decodedString;
	}

	/* Open Play Store to download given app */
	public static void openPlayStore(Context context, String packageName) {
		/*
		 * URI that can be used to open Google app store with given package name
		 */
		try {
			// Tries the market: scheme first and falls back to the web store page only when no
			// activity handles it. Unlike openUrl, no FLAG_ACTIVITY_NEW_TASK is added, so the
			// context must be able to start activities directly.
			Uri playStoreUri = Uri.parse("market://details?id=" + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, playStoreUri);
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException anfe) {
			Uri playStorewebUri = Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, playStorewebUri);
			context.startActivity(intent);
		}
	}

	/**
	 * Any exception from the lookup, not only NameNotFoundException, is reported as not installed.
	 */
	public static boolean isPackageInstalled(Context context, String packagename) {
		boolean found = true;

		try {
			context.getPackageManager().getApplicationInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		} catch (Exception e) {
			found = false;
		}

		return found;
	}

	/**
	 * Returns null when the package lookup fails.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}

		return versionName;
	}

	/**
	 * A null or empty URL and a URL that no activity can open both end in the same short,
	 * non-debug-only toast with the caller's message.
	 */
	public static void openUrl(Context context, String strUrl,
			String strUrlErrorMessage) {

		if (!TextUtils.isEmpty(strUrl)) {
			try {
				Uri url = Uri.parse(strUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, url);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				showToast(strUrlErrorMessage, Toast.LENGTH_SHORT, false);
			}
		} else {
			showToast(strUrlErrorMessage, Toast.LENGTH_SHORT, false);
		}
	}

	public static void openMarketUrl(Context context, String strMarketUrl,
			String storeName) {

		if (!TextUtils.isEmpty(strMarketUrl)) {

			String marketUrl = null;

			if (context != null) {
				try {
					marketUrl = "market://details?id="
							+ strMarketUrl.substring(strMarketUrl
									.indexOf(storeName));

					Uri url = Uri.parse(marketUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, url);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						marketUrl = strMarketUrl;
						Uri url = Uri.parse(marketUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, url);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						showToastResource(R.string.can_not_launch,
								Toast.LENGTH_SHORT, false);
					}
				}

				// Logs the last URI that was tried: the market form, or the raw URL if the
				// fallback ran.
				Logger.debug("Utils", "marketUrl to launch: " + marketUrl);
			} else {
				showToastResource(R.string.can_not_launch,
						Toast.LENGTH_SHORT, false);
			}
		} else {
			showToastResource(R.string.url_param_blank, Toast.LENGTH_SHORT,
					false);
		}
	}

	/**
	 * Builds a plain-text ACTION_SEND intent and always wraps it in a chooser. Any failure to
	 * start it, not just a missing handler, shows the can_not_launch toast.
	 */
	public static void sendEmail(Context context, String[] arrToEmailAddress,
			String strSubject, String strEmailChooserMessage) {

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, arrToEmailAddress);
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);

		try {
			context.startActivity(Intent.createChooser(i,
					strEmailChooserMessage));
		} catch (android.content.ActivityNotFoundException ex) {
			showToast(getStringResource(R.string.can_not_launch),
					Toast.LENGTH_SHORT, false);
		} catch (Exception ex) {
			showToast(getStringResource(R.string.can_not_launch),
					Toast.LENGTH_SHORT, false);
		}
	}

	/**
	 * Orders UsageStats by last use, newest first; used by getForegroundUsageStats so the first
	 * suitable entry is the most recent.
	 */
	static class LastUsedComparator implements Comparator {
		@Override
		@SuppressLint("NewApi")
		public int compare(Object object1, Object object2) {
			return compareByLastUsed((UsageStats) object1, (UsageStats) object2);
		}

		/**
		 * Returns 1 when the second entry was used later, which puts it first. For example,
		 * entries last used at 100 and 200 compare to 1, so the one at 200 sorts ahead.
		 */
		@SuppressLint("NewApi")
		public int compareByLastUsed(UsageStats usageStats1,
				UsageStats usageStats2) {
			if (usageStats2.getLastTimeUsed() > usageStats1.getLastTimeUsed()) {
				return 1;
			} else if (usageStats2.getLastTimeUsed() < usageStats1
					.getLastTimeUsed()) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * A single formatter shared by all callers, fixed to GMT in the static block below so
	 * timestamps do not depend on the device time zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Produces "yyyy-MM-dd HH:mm:ss" in GMT for the current moment.
	 */
	public static String getUtcTimestamp() {
		return dateFormat.format(new Date());
	}

	public static boolean isValidEmail(String email) {
		boolean isValidEmail = !TextUtils.isEmpty(email)
				&& Patterns.EMAIL_ADDRESS.matcher(email).matches()
				&& !email.contains("..") && !email.contains(".@")
				&& !email.startsWith(".");
		return isValidEmail;
	}

	/**
	 * Asks UsageStatsManager for the last hour of stats and returns the most recently used entry
	 * with nonzero foreground time and last-use time, or null if none qualifies. Needs usage
	 * access to return data.
	 */
	@SuppressLint("NewApi")
	public static UsageStats getForegroundUsageStats() {
		UsageStats foregroundUsageStats = null;
		UsageStatsManager usageStatsManager = (UsageStatsManager) appContext
				.getSystemService(Context.USAGE_STATS_SERVICE);
		long time = System.currentTimeMillis();
		// The window is one hour: 1000 * 3600 = 3,600,000 ms back from now.
		List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(
				UsageStatsManager.INTERVAL_BEST, time - 1000 * 3600, time);
		int size = usageStatsList.size();

		if (usageStatsList != null && size > 0) {
			// Sorting newest first means the loop's first match is the latest app to have been in
			// the foreground.
			Collections.sort(usageStatsList, new LastUsedComparator());

			for (int i = 0; i < usageStatsList.size(); i++) {
				// Entries with zero foreground time or zero last-use time are skipped, since they
				// never showed on screen in a usable way.
				if (usageStatsList.get(i).getTotalTimeInForeground() != 0
						&& usageStatsList.get(i).getLastTimeUsed() != 0) {

					foregroundUsageStats = usageStatsList.get(i);
					break;
				}
			}
		}

		return foregroundUsageStats;
	}

	/**
	 * Picks the detection method by API level and the usage-stats flag, and compares package names
	 * ignoring case. For example, on API 23 the first test is false, so the usage-stats path runs
	 * whatever the flag holds. On API 21 with the flag false, running processes are used, and
	 * below 21 the top task is used.
	 */
	@SuppressLint("NewApi")
	public static boolean isPackageInForeground(Context context,
			String strPackageName) {
		boolean isPackageInForeground = false;

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP
				&& !isUsageStatsSupported()) {

			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				Logger.debug("Utils",
						"Checking app is in foreground inside equal to 21 api version case");
				ActivityManager manager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> tasks = manager
						.getRunningAppProcesses();

				if (tasks != null && tasks.size() > 0) {

					// Stops at the first process whose first listed package matches. The answer is
					// true only if that process has foreground importance, so a later matching
					// process is never examined.
					for (RunningAppProcessInfo processInfo : tasks) {
						String[] pkgList = processInfo.pkgList;

						if (pkgList != null && pkgList.length > 0) {
							if (strPackageName != null
									&& strPackageName
											.equalsIgnoreCase(pkgList[0])) {

								if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
									isPackageInForeground = true;
								} else {
									isPackageInForeground = false;
								}

								break;
							}
						}
					}
				}
			} else {
				Logger.debug("Utils",
						"Checking app is in foreground inside less than 21 api version case");
				ActivityManager am = (ActivityManager) context
						.getSystemService(Activity.ACTIVITY_SERVICE);
				// Only the topmost task is requested; its top activity's package decides the
				// result.
				List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);

				if (taskInfo != null && taskInfo.size() > 0) {
					ComponentName componentInfo = taskInfo.get(0).topActivity;
					String currentRunningPackageName = componentInfo
							.getPackageName();

					if (currentRunningPackageName != null
							&& currentRunningPackageName
									.equalsIgnoreCase(strPackageName)) {
						isPackageInForeground = true;
					} else {
						isPackageInForeground = false;
					}
				}
			}
		} else {
			Logger.debug("Utils",
					"Checking app is in foreground inside greater than 21 api version case");
			// Returns false when no usage entry qualifies, which also happens when usage access
			// has not been granted.
			UsageStats usageStats = Utils.getForegroundUsageStats();

			if (usageStats != null
					&& usageStats.getPackageName().equalsIgnoreCase(
							strPackageName)) {
				isPackageInForeground = true;
			} else {
				isPackageInForeground = false;
			}
		}

		Logger.debug("Utils", "is Package:= " + strPackageName
				+ " in foreground:= " + isPackageInForeground);

		return isPackageInForeground;
	}

	/**
	 * Same three-way choice as isPackageInForeground, but returns a package name, or null when
	 * none is found.
	 */
	@SuppressLint("NewApi")
	public static String getForegroundPackageName(Context context) {
		String strForegroundPackage = null;

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP
				&& !isUsageStatsSupported()) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				Logger.debug("Utils",
						"Checking app is in foreground inside equal to 21 api version case");
				ActivityManager manager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> tasks = manager
						.getRunningAppProcesses();

				// On API 21 the first process with foreground importance and a non-empty package
				// list supplies its first package.
				for (RunningAppProcessInfo appProcessInfo : tasks) {
					if (appProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						String[] activeProcess = appProcessInfo.pkgList;
						if (activeProcess != null && activeProcess.length > 0) {
							strForegroundPackage = activeProcess[0];
							break;
						}
					}
				}
			} else {
				Logger.debug("Utils",
						"Checking app is in foreground inside less than 21 api version case");
				ActivityManager am = (ActivityManager) context
						.getSystemService(Activity.ACTIVITY_SERVICE);
				List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);

				if (taskInfo.size() > 0) {
					ComponentName componentInfo = taskInfo.get(0).topActivity;
					strForegroundPackage = componentInfo.getPackageName();
				}
			}
		} else {
			Logger.debug("Utils",
					"Checking app is in foreground inside greater than 21 api version case");
			UsageStats usageStats = Utils.getForegroundUsageStats();

			if (usageStats != null) {
				strForegroundPackage = usageStats.getPackageName();
			}
		}

		Logger.debug("Utils", "is Package:= " + strForegroundPackage);

		return strForegroundPackage;
	}

	/**
	 * A connecting network counts as connected here, so this can be true before traffic can flow.
	 */
	public static boolean isWifiConnected() {
		NetworkInfo wifiConnectionInfo = NetworkStateChecker
				.getWifiNetworkInfo(ContextProvider.getContext());
		return wifiConnectionInfo != null
				&& (wifiConnectionInfo.getState() == NetworkInfo.State.CONNECTED || wifiConnectionInfo
						.getState() == NetworkInfo.State.CONNECTING);
	}

	/**
	 * As with Wi-Fi, CONNECTING is treated the same as CONNECTED.
	 */
	public static boolean isMobileConnected() {
		NetworkInfo mobileConnectionInfo = NetworkStateChecker
				.getMobileNetworkInfo(ContextProvider.getContext());
		return mobileConnectionInfo != null
				&& (mobileConnectionInfo.getState() == NetworkInfo.State.CONNECTED || mobileConnectionInfo
						.getState() == NetworkInfo.State.CONNECTING);
	}

	/**
	 * Wi-Fi wins when both links report connected or connecting; NONE only when neither does.
	 */
	public static com.meltario.freeway.android.util.ReferralModels.NetworkType getNetworkType() {
		return isWifiConnected() ? com.meltario.freeway.android.util.ReferralModels.NetworkType.WLAN
				: isMobileConnected() ? com.meltario.freeway.android.util.ReferralModels.NetworkType.WWAN
						: com.meltario.freeway.android.util.ReferralModels.NetworkType.NONE;
	}

	/**
	 * Looks up the factor for the source unit and hands it as the value to toByteCountForUnit
	 * together with the target unit name.
	 */
	public static long toByteCount(String convertToUnit,
			String convertFromUnitValue) {
		Double convertFromUnitValue_ = UnitFactors
				.getFactor(convertFromUnitValue);
		return toByteCountForUnit(convertToUnit,
				Double.valueOf(convertFromUnitValue_));
	}

	/**
	 * Looks up the factor for the source unit and scales it against the target unit through
	 * toMegabyteCountForUnit.
	 */
	public static long toMegabyteCount(String convertToUnit,
			String convertFromUnitValue) {
		Double convertFromUnitValue_ = UnitFactors
				.getFactor(convertFromUnitValue);
		return (toMegabyteCountForUnit(convertToUnit, convertFromUnitValue_));
	}

	/**
	 * Divides the source factor by the target factor and multiplies by 1,048,576, truncating. For
	 * example, a ratio of 2 gives 2,097,152.
	 */
	private static long toMegabyteCountForUnit(String convertToUnit,
			double convertFromUnitValue) {

		double unitFactor = UnitFactors.getFactor(convertToUnit);
		double inSubDivisionUnit = (convertFromUnitValue / unitFactor);
		return (long) (inSubDivisionUnit * 1024 * 1024);
	}

	/**
	 * Works from the ratio of source factor to target factor; every branch ends up multiplying
	 * that ratio by 1024 twice before truncating. For example, a ratio of 2.5 gives 2,621,440, and
	 * a ratio of 0.0005 becomes 0.512, then 524.
	 */
	public static long toByteCountForUnit(String convertToUnit,
			double convertFromUnitValue) {

		double unitFactor = UnitFactors.getFactor(convertToUnit);
		double inSubDivisionUnit = (convertFromUnitValue / unitFactor);
		long dataByte = 0;

		// Values below one are scaled by 1024 before the final multiplication
		if (inSubDivisionUnit < 1) {
			inSubDivisionUnit = inSubDivisionUnit * 1024;
			if (inSubDivisionUnit < 1) {
				dataByte = (long) (inSubDivisionUnit * (1024));
			} else {
				// Truncation happens after scaling. Example: 0.3 becomes 307.2, then
				// 307.2 * 1024 = 314572.
				dataByte = (long) (inSubDivisionUnit * 1024);
			}
		} else {
			// A ratio of at least one is scaled in one step: 1.5 gives 1,572,864.
			dataByte = (long) (inSubDivisionUnit * 1024 * 1024);
		}
		return dataByte;
	}

	/**
	 * Reads the label through its resource id, so a label set as a literal rather than a resource
	 * has no usable id here.
	 */
	public static String getAppLabel(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return context.getString(stringId);
	}

	public static String getPackageName() {
		return SponsoredDataApplication.getAppContext().getPackageName();
	}

	/**
	 * An empty resource string is returned as "".
	 */
	public static String getStringResource(int resId) {

		if (appContext == null) {
			appContext = SponsoredDataApplication.getAppContext();
		}

		String resource = appContext.getResources().getString(resId);
		if (TextUtils.isEmpty(resource)) {
			resource = "";
		}

		return resource;
	}

	/**
	 * Strips brackets and spaces, splits on commas and keeps only entries that parse as integers.
	 * For example, "[1, 2, x]" gives [1, 2], and "[]" leaves one empty token that fails to parse,
	 * so the list is empty. Null or empty input also gives an empty list.
	 */
	public static List<Integer> parseIntegerList(String list) {
		List<Integer> listToReturn = new ArrayList<Integer>();
		if (!TextUtils.isEmpty(list)) {
			Logger.debug("Utils", "getIntegerListFromListAsString " + list);
			String[] values = list.replace("[", "").replace("]", "")
					.replace(" ", "").split(",");

			if (values != null && values.length > 0) {
				for (String value : values) {
					try {
						listToReturn.add(Integer.valueOf(value));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Logger.warn("Utils", "***************************");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return listToReturn;
	}

	/**
	 * The toast shows when the app is in debug mode or when the message is not debug-only; with no
	 * context available nothing is shown.
	 */
	public static void showToast(String message, int duration,
			boolean isDebugOnly) {

		if (appContext == null) {
			appContext = SponsoredDataApplication.getAppContext();
		}

		if (appContext != null
				&& (AppUtils.isDebugMode() || !isDebugOnly)) {
			Toast.makeText(appContext, message, duration).show();
		}
	}

	/**
	 * Same rule as showToast but takes a string resource id instead of text.
	 */
	public static void showToastResource(int resId, int duration,
			boolean isDebugOnly) {

		if (appContext == null) {
			appContext = SponsoredDataApplication.getAppContext();
		}

		if (appContext != null
				&& (AppUtils.isDebugMode() || !isDebugOnly)) {
			Toast.makeText(appContext, resId, duration).show();
		}
	}

	/**
	 * Returns comma-separated "KEY : value" pairs of Build fields, with no comma after the final
	 * USER entry.
	 */
	public static String getDeviceBuildInfo() {

		StringBuilder buildInfoBuilder = new StringBuilder();

		// Returns the Android OS version string
		buildInfoBuilder.append("VERSION.RELEASE : " + Build.VERSION.RELEASE)
				.append(",");
		// Returns the internal version of the current Android build.
		buildInfoBuilder.append(
				"VERSION.INCREMENTAL : " + Build.VERSION.INCREMENTAL).append(
				",");
		// Returns the Android SDK version number of the current build.
		buildInfoBuilder.append(
				"VERSION.SDK.NUMBER : " + Build.VERSION.SDK_INT).append(",");
		// Returns the name of the underlying board.
		buildInfoBuilder.append("BOARD : " + Build.BOARD).append(",");
		// Returns the system bootloader version number.
		buildInfoBuilder.append("BOOTLOADER : " + Build.BOOTLOADER).append(",");
		buildInfoBuilder.append("BRAND : " + Build.BRAND).append(",");
		buildInfoBuilder.append("DISPLAY : " + Build.DISPLAY).append(",");
		// Returns String that uniquely identifies this build
		buildInfoBuilder.append("FINGERPRINT : " + Build.FINGERPRINT).append(
				",");
		buildInfoBuilder.append("HARDWARE : " + Build.HARDWARE).append(",");
		buildInfoBuilder.append("HOST : " + Build.HOST).append(",");
		buildInfoBuilder.append("ID : " + Build.ID).append(",");
		buildInfoBuilder.append("MANUFACTURER : " + Build.MANUFACTURER)
				.append(",");
		buildInfoBuilder.append("MODEL : " + Build.MODEL).append(",");
		buildInfoBuilder.append("PRODUCT : " + Build.PRODUCT).append(",");
		// Returns hardware serial number.
		buildInfoBuilder.append("SERIAL : " + Build.SERIAL).append(",");
		// Returns tags like test-keys
		buildInfoBuilder.append("TAGS : " + Build.TAGS).append(",");
		// Returns time in millisecond when this build was created.
		buildInfoBuilder.append("TIME : " + Build.TIME).append(",");
		// Returns one of "user", "userdebug" or "eng"
		buildInfoBuilder.append("TYPE : " + Build.TYPE).append(",");
		buildInfoBuilder.append("UNKNOWN : " + Build.UNKNOWN).append(",");
		buildInfoBuilder.append("USER : " + Build.USER);

		return buildInfoBuilder.toString();
	}

	/**
	 * Returns whatever fetchAdvertisingId last stored, without any lookup; null before a
	 * successful fetch.
	 */
	public static String getCachedAdvertisingId() {
		return advertisingId;
	}

	/**
	 * Looks up the id only while no non-empty one is cached, then keeps it for later calls. The
	 * Play services call blocks and belongs off the main thread; each caught failure leaves the
	 * cache unchanged and the current cached value is returned.
	 */
	public static String fetchAdvertisingId(Context context) {
		if (TextUtils.isEmpty(advertisingId) && context != null) {
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient
						.getAdvertisingIdInfo(context.getApplicationContext());

				if (adInfo != null) {
					advertisingId = adInfo.getId();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			}
		}

		return advertisingId;
	}

	/**
	 * A zero time means not recorded. With both times set, the end time and the difference are
	 * logged; with only one set, just that time is logged.
	 */
	public static void logApiDuration(long endTime, long startTime, String api) {

		if (startTime != 0 && endTime != 0) {
			Logger.debug("Utils", "End time for " + api + " api: " + endTime);
			Logger.debug("Utils",
					"Total time taken by " + api + " api: "
							+ (endTime - startTime));
		} else if (startTime != 0) {
			Logger.debug("Utils", "Start time for " + api + " api: "
					+ startTime);
		} else if (endTime != 0) {
			Logger.debug("Utils", "End time for " + api + " api: " + endTime);
		}
	}

	/**
	 * Changes the locale in the given context's resources configuration; a null country code gives
	 * a language-only locale.
	 */
	public static void setAppLocale(String localeString, String countryCode,
			Context context) {
		Locale locale;

		if (countryCode != null) {
			locale = new Locale(localeString, countryCode);
		} else {
			locale = new Locale(localeString);
		}

		Resources resources = context.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		resources.updateConfiguration(configuration, displayMetrics);
	}

	/**
	 * When the device locale is active and differs from the stored language, both the stored
	 * language and its standard tag are updated to the device values and the device language is
	 * returned; otherwise the stored language is returned. For example, device "es" with stored
	 * "en" stores "es" plus the tag from getCurrentLocaleTag, such as "es-ES".
	 */
	public static String getCurrentLocale() {
		String locale;
		AppSettings appPrefs = ServiceLocator.get(AppSettings.class);
		String storedLocale = appPrefs
				.getString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, true);
		boolean isDeviceLocaleActive = appPrefs.getBoolean(
				AppSettings.ConfigKey.IS_DEVICE_LOCALE_ACTIVE, true);

		if (isDeviceLocaleActive) {
			locale = Locale.getDefault().getLanguage();
			if (TextUtils.isEmpty(storedLocale)
					|| !locale.equalsIgnoreCase(storedLocale)) {
				String localeWithCountryCodeTag = getCurrentLocaleTag();
				appPrefs.setString(
						AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, locale,
						true);

				appPrefs.setString(
						AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT,
						localeWithCountryCodeTag, true);
				return locale;
			}
		}
		locale = storedLocale;
		return locale;
	}

	/**
	 * Calls getCurrentLocale first so the stored values are refreshed before the standard tag is
	 * read and compared.
	 */
	public static String getCurrentLocaleStandard() {
		String localeWithCountryCodeTag = "";
		String locale = getCurrentLocale();
		AppSettings appPrefs = ServiceLocator.get(AppSettings.class);
		String countryCodedLocale = appPrefs.getString(
				AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT,
				true);

		// If the device locale is active in app
		boolean isDeviceLocaleActive = appPrefs.getBoolean(
				AppSettings.ConfigKey.IS_DEVICE_LOCALE_ACTIVE, true);

		// With the device locale active, the tag comes from the default locale; otherwise it is
		// mapped from the stored language through AppLocale. Either way a differing or empty
		// stored tag is overwritten and the new tag returned.
		if (isDeviceLocaleActive) {

			localeWithCountryCodeTag = getCurrentLocaleTag();
			if (TextUtils.isEmpty(countryCodedLocale)
					|| !countryCodedLocale
							.equalsIgnoreCase(localeWithCountryCodeTag)) {
				appPrefs.setString(
						AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT,
						localeWithCountryCodeTag, true);

				countryCodedLocale = localeWithCountryCodeTag;
			}
		} else {

			// For example "ms" maps to "ms-MY", and an unlisted language such as "fr" falls back
			// to "en-US".
			localeWithCountryCodeTag = AppLocale.getLocaleForLanguage(locale);
			if (TextUtils.isEmpty(countryCodedLocale)
					|| !countryCodedLocale
							.equalsIgnoreCase(localeWithCountryCodeTag)) {
				appPrefs.setString(
						AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT,
						localeWithCountryCodeTag, true);

				countryCodedLocale = localeWithCountryCodeTag;
			}
		}
		return countryCodedLocale;
	}

	/**
	 * Uses the single-argument Resources.getColor, which resolves without a theme.
	 */
	public static int getColor(int id) {

		if (appContext == null) {
			appContext = SponsoredDataApplication.getAppContext();
		}

		return appContext.getResources().getColor(id);
	}

	/**
	 * Looks up a drawable by name in this app's package; returns 0 when the name is unknown or no
	 * context is available.
	 */
	public static int getDrawableResourceId(String name) {
		int drawableId = 0;
		Context context = ContextProvider.getContext();
		if (context != null) {
			Resources resources = context.getResources();
			drawableId = resources.getIdentifier(name, "drawable",
					context.getPackageName());
		}

		return drawableId;
	}

	public static String toUnicodeEscape(String str, int index) {
		if (!TextUtils.isEmpty(str) && index >= 0 && index < str.length()) {
			return String.format("\\u%04x", (int) str.codePointAt(index));
		} else {
			return str;
		}
	}

	/**
	 * Returns the package's Linux UID, or -1 when the package is not found.
	 */
	public static int getAppUid(String packageName) {
		PackageManager pm = appContext.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (final NameNotFoundException e) {
			ai = null;
		}
		final int apiUid = (ai == null) ? -1 : ai.uid;
		return apiUid;
	}

	/**
	 * Splits long messages into 4000-character log lines: 9000 characters log as 4000, 4000 and
	 * 1000.
	 */
	public static void logLongMessage(String tag, String message) {
		if (TextUtils.isEmpty(message)) {
			Logger.warn(tag, "Response is null or Empty");
		} else {
			while (message.length() > 4000) {
				Logger.debug(tag, message.substring(0, 4000));
				message = message.substring(4000);
			}

			Logger.debug(tag, message);
		}
	}

	/**
	 * Reads firstInstallTime through reflection; every failure is caught and the result stays 0,
	 * as it does when no context is available.
	 */
	public static long getFirstInstallTime(String packageName) {
		long firstInstallTime = 0;

		Context context = ContextProvider.getContext();
		if (context != null) {
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(packageName, 0);
				firstInstallTime = (Long) PackageInfo.class.getField(
						"firstInstallTime").get(packageInfo);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return firstInstallTime;
	}

	/**
	 * Returns null for a null context, an empty package name or an unknown package.
	 */
	public static String getApplicationName(Context context, String appPackage) {
		String applicationName = null;
		if (context != null && !TextUtils.isEmpty(appPackage)) {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = null;
			try {
				applicationInfo = packageManager.getApplicationInfo(
						appPackage, 0);
			} catch (final NameNotFoundException e) {
				applicationInfo = null;
			}
			applicationName = (String) (applicationInfo != null ? packageManager
					.getApplicationLabel(applicationInfo) : null);
			Logger.debug("applicationName => ", applicationName);
		}

		return applicationName;
	}

	/**
	 * Splits the query on "&" and keeps only pairs with a value; later duplicates overwrite
	 * earlier ones. For example, "a=1&b&c=&d=2=3" gives {a=1, d=2}. The key parameter is used only
	 * when the query is empty, giving a single entry with an empty value.
	 */
	public static Map<String, Object> parseQueryParams(String key, String query) {
		Map<String, Object> map = new HashMap<String, Object>();

		try {
			if (!TextUtils.isEmpty(query)) {
				for (final String pair : query.split("&")) {
					if (pair.contains("=")) {
						final String[] split = pair.split("=");
						if (split != null && split.length > 1) {
							final String name = split[0];
							final String value = split[1];
							map.put(name, value);
						}
					}
				}
			} else if (!TextUtils.isEmpty(key)) {
				map.put(key, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * The string is parsed with Double.parseDouble, so malformed input throws
	 * NumberFormatException to the caller; between zero and maxPrecision fraction digits are kept.
	 */
	public static String formatNumber(int maxPrecision,
			boolean useCurrentLocale, String numberToFormat) {
		double value = Double.parseDouble(numberToFormat);
		return formatNumberWithDigits(0, maxPrecision, useCurrentLocale, value);
	}

	/**
	 * Grouping is off, and Locale.ENGLISH is used unless the current locale is requested. For
	 * example, 0 to 2 digits of 1234.567 in English gives "1234.57".
	 */
	public static String formatNumberWithDigits(int minFractionDigits,
			int maxFractionDigits, boolean useCurrentLocale, double value) {
		NumberFormat numberFormat = NumberFormat.getNumberInstance(useCurrentLocale ? Locale
				.getDefault() : Locale.ENGLISH);
		numberFormat.setMinimumFractionDigits(minFractionDigits);
		numberFormat.setMaximumFractionDigits(maxFractionDigits);
		numberFormat.setGroupingUsed(false);
		return numberFormat.format(value);
	}

	/**
	 * Reads the telephony device id once and caches it; a null answer is not cached, so later
	 * calls try again.
	 */
	public static String getDeviceId(Context context) {

		if (deviceId == null && context != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}
		}

		return deviceId;
	}

	/**
	 * Return the data path of the application
	 * 
	 * @param context
	 *            The base context.
	 * @param packageName
	 *            The package name of the application.
	 * @return The data path of this application or {@code null} if has errors.
	 */
	public static String getAppDataDir(Context context, String packageName) {
		String appDataDir = null;

		if (context != null && !TextUtils.isEmpty(packageName)) {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager != null) {
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo(
							packageName, 0);
					if (packageInfo != null) {
						// The data directory comes from the package's ApplicationInfo; an unknown
						// package leaves the result null and only logs.
						appDataDir = packageInfo.applicationInfo.dataDir;
					}
				} catch (NameNotFoundException e) {
					Logger.debug("Utils", "Error Package name not found ");
				}
			}
		}

		return appDataDir;
	}

	/**
	 * Computes the answer once and caches it in parallelSpaceState. The state is YES when the
	 * runtime package name differs from DataLimitMapping.encodedPackageName, or when the data
	 * directory contains that name and the text before it contains a dot. For example,
	 * "/data/user/0/<name>" stays NO, while "/data/user/0/other.host/files/<name>" becomes YES.
	 */
	public static boolean isRunningInParallelSpace() {
		boolean isAppIsRunningInParrallelSpace = false;
		// NO is stored before any check, so a null context or an empty package name leaves the
		// cached answer as NO for good.
		if (Utils.parallelSpaceState == null) {
			Context context = ContextProvider.getContext();
			Utils.parallelSpaceState = ParallelSpaceState.NO;
			if (context != null) {
				// A package name or data path that differs from the expected
				// package name marks the app as running in a parallel space
				String onTrueAppPackageName = context.getPackageName();
				if (!TextUtils.isEmpty(onTrueAppPackageName)) {
					Logger.debug("Utils", "Encoded Package Name = "
							+ DataLimitMapping.encodedPackageName
							+ ", App Package Name = " + onTrueAppPackageName);
					if (!DataLimitMapping.encodedPackageName
							.equals(onTrueAppPackageName)) {
						Utils.parallelSpaceState = ParallelSpaceState.YES;
					} else {
						String appInstallationPath = getAppDataDir(context,
								onTrueAppPackageName);
						Logger.debug("Utils", "app installation path: "
								+ appInstallationPath);

						if (!TextUtils.isEmpty(appInstallationPath)
								&& appInstallationPath.contains("/")) {
							int indexOfPackageName = appInstallationPath
									.indexOf(DataLimitMapping.encodedPackageName);
							if (indexOfPackageName != -1
									&& appInstallationPath.substring(0,
											indexOfPackageName).contains(".")) {
								Utils.parallelSpaceState = ParallelSpaceState.YES;
							}
						}
					}
				}
			}
		}

		Logger.debug("Utils", "isAppIsRunningInParrallelSpace = "
				+ Utils.parallelSpaceState.name());

		if (Utils.parallelSpaceState == ParallelSpaceState.YES) {
			isAppIsRunningInParrallelSpace = true;
		}

		return isAppIsRunningInParrallelSpace;
	}

	/**
	 * Counts UTF-8 bytes rather than characters: "é" is 2 and "a€" is 4; null or empty gives 0.
	 */
	public static int getUtf8ByteLength(final String str) {
		int sizeOfInBytes = 0;
		if (!TextUtils.isEmpty(str)) {
			byte[] utf8Bytes = str.toString().getBytes(Charset.forName("UTF-8"));
			sizeOfInBytes = utf8Bytes.length;
		}
		return sizeOfInBytes;
	}

	/**
	 * Runs RootDetector.isDeviceRooted once and caches its result in hostCheckState; later calls
	 * keep the first answer.
	 */
	public static void initParallelSpaceState() {
		if (hostCheckState == null) {
			if (RootDetector.isDeviceRooted()) {
				hostCheckState = HostCheckState.YES;
			} else {
				hostCheckState = HostCheckState.NO;
			}
		}
	}

	/**
	 * Reports the cached hostCheckState; false until initParallelSpaceState has run.
	 */
	public static boolean isParallelSpace() {
		return hostCheckState != null && hostCheckState == HostCheckState.YES;
	}

	/**
	 * Resets the flag and then sets it for API 21 and up. On exactly API 21 it stays set only if
	 * some activity handles the usage-access settings intent, which the foreground checks and
	 * checkUsageAccessGranted depend on.
	 */
	public static void checkUsageStatsSupport(Context context) {
		usageStatsSupported = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			usageStatsSupported = true;

			// On LOLLIPOP, usage stats count as supported only if the
			// "Usage access" settings activity is available
			if (Build.VERSION.SDK_INT==Build.VERSION_CODES.LOLLIPOP){
				Intent settingIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				if(context.getPackageManager().queryIntentActivities(settingIntent, PackageManager.MATCH_DEFAULT_ONLY).size()>0)
					usageStatsSupported=true;
				else
					usageStatsSupported=false;
			}
		}
	}

	/**
	 * Resets the flag and, when usage stats are supported, asks AppOpsManager whether this app's
	 * UID may read them; only MODE_ALLOWED counts as granted. checkUsageStatsSupport has to run
	 * first or this stays false.
	 */
	@SuppressLint("NewApi") public static void checkUsageAccessGranted(Context mContext) {
		usageAccessGranted = false;
		if (Utils.isUsageStatsSupported()) {
			try {
				ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
				AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
				int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
				usageAccessGranted = (mode == AppOpsManager.MODE_ALLOWED);
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reflects the last checkUsageStatsSupport call; false if it has not run.
	 */
	public static boolean isUsageStatsSupported() {
		return usageStatsSupported;
	}

	/**
	 * True only when usage stats are supported and access was not found granted; unsupported
	 * devices never report denial.
	 */
	public static boolean isUsageAccessDenied() {
		return Utils.isUsageStatsSupported() && !usageAccessGranted;
	}


	/**
	 * On API 23 and up, sums rx and tx from NetworkStatsManager for the connected network type.
	 * Without a stats manager, or on mobile with no TelephonyManager, it returns 0. Below API 23
	 * the total comes from TrafficStats, and a negative total marks TrafficStats as unsupported.
	 */
	public static long getUidTrafficBytes(int uid, NetworkStatsManager networkStatsManager, TelephonyManager telephonyManager) {
		Logger.debug("Utils", " uid inside getUidTxAndRxBytes: " + uid);
		long uidTrafficBytes;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			long txBytes = 0,rxBytes = 0;

			boolean isWifiConnected = isWifiConnected();

			if (networkStatsManager != null) {
				if (isWifiConnected || telephonyManager!= null) {

					// Get the current time
					long endTime = System.currentTimeMillis();
					// The summary window covers only the last 50 ms before now.
					long startTime = endTime - 50;

					NetworkStats networkStats = null;
					try {

						// Wi-Fi queries pass an empty subscriber id; mobile queries use the SIM
						// subscriber id, which needs the matching phone permission.
						networkStats = networkStatsManager.querySummary(
								isWifiConnected ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
								isWifiConnected ? "" : telephonyManager.getSubscriberId(), startTime, endTime);

						// temporary bucket to store each record returned by the network stats query
						NetworkStats.Bucket summaryBucket = null;
						// at most two matching buckets are summed
						int count = 1;
						// count starts at 1 and rises only on a UID match, so at most two matching
						// buckets are added before the loop stops.
						while (networkStats.hasNextBucket()&&count<=2) {
							summaryBucket = new NetworkStats.Bucket();
							if (networkStats.getNextBucket(summaryBucket) && summaryBucket.getUid() == uid) {
								count++;
								Logger.debug("Utils", " RX bytes: "+summaryBucket.getRxBytes());
								Logger.debug("Utils", " TX bytes: "+summaryBucket.getTxBytes());
								rxBytes += summaryBucket.getRxBytes();
								txBytes += summaryBucket.getTxBytes();
							}
						}
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					} finally {
						if (networkStats != null) {
							networkStats.close();
						}
					}
				}
			}
			uidTrafficBytes = rxBytes + txBytes;
		} else {
			// TrafficStats reports -1 for unsupported counters, so both unsupported gives -2 and
			// clears trafficStatsSupported.
			long rxBytes = TrafficStats.getUidRxBytes(uid);
			long txBytes = TrafficStats.getUidTxBytes(uid);

			uidTrafficBytes = rxBytes + txBytes;
			trafficStatsSupported = uidTrafficBytes < 0 ? false : true;
		}

		return uidTrafficBytes;
	}

	public static boolean isTrafficStatsSupported() {
		return trafficStatsSupported;
	}

	/**
	 * Turns the default locale string into a hyphenated tag, e.g. "en_US" becomes "en-US".
	 */
	public static String getCurrentLocaleTag() {
		String localeWithCountryCodeTag = getDefaultLocaleString();

		if (localeWithCountryCodeTag != null) {
			localeWithCountryCodeTag = localeWithCountryCodeTag.replace("_",
					"-");
		}

		return localeWithCountryCodeTag;
	}

	/**
	 * Keeps at most language and country from Locale.toString. For example, "ja_JP_JP" becomes
	 * "ja_JP", and "sr_RS_#Latn" becomes "sr_RS".
	 */
	public static String getDefaultLocaleString() {
		String localeStr = null;
		Locale defaultLocale = Locale.getDefault();
		if (defaultLocale != null) {
			localeStr = defaultLocale.toString();
			if (!TextUtils.isEmpty(localeStr) && localeStr.contains("_")) {
				String[] values = localeStr.split("_");
				if (values != null && values.length > 2) {
					localeStr = values[0] + "_" + values[1];
				}
			}
		}

		return localeStr;
	}

	/**
	 * Returns the part after the first hyphen of the stored standard tag, e.g. "en-US" gives "US";
	 * a tag without a hyphen or a null settings object gives null.
	 */
	public static String getCountryFromLocale(AppSettings appPrefs) {
		String country = null;

		if (appPrefs != null) {
			String localeWithCountryCodeTag = appPrefs.getString(
					AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT,
					true);

			if (!TextUtils.isEmpty(localeWithCountryCodeTag)
					&& localeWithCountryCodeTag.contains("-")) {
				String[] values = localeWithCountryCodeTag.split("-");

				if (values != null && values.length > 1) {
					country = values[1];
				}
			}
		}

		return country;
	}

	/**
	 * Divides the byte count by ByteScale.getScale() and multiplies by the unit's factor.
	 */
	public static double convertBytesToUnit(String unit,long bytes) {

		Double unitValue = UnitFactors.getFactor(unit);
		double value = Double.parseDouble(String.valueOf(bytes))/ ByteScale.getScale(); 
		value = unitValue * value;
		return value;

	}

	/**
	 * Each constant carries a mutable enabled flag that starts true; being an enum constant, the
	 * flag is shared process-wide and persists until changed.
	 */
	public enum DialogFlag {
		IS_NOTIFICATION_DIALOG_OK_SELECTED,
		IS_APP_INTERNAL_LAUNCH,
		IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED,
		IS_SYSTEM_DIALOG_CONTINUE ;
		private boolean enabled = true;

		public boolean isEnabled(){
			return this.enabled;
		}
		public void setEnabled(boolean enabled){
			this.enabled = enabled;
		}

	}

	/**
	 * Like DialogFlag, each constant's enabled flag is process-wide state that starts true.
	 */
	public enum ListType {
		CURRENT,ACTIVE, MYFAV, UPCOMMING, LOCATION, PAST,FEATURED, HISTORY, EXPIRED;
		private boolean enabled = true;
		public boolean isEnabled(){
			return this.enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	/**
	 * Together with a null field this gives three states: unchecked, YES and NO.
	 */
	private enum ParallelSpaceState {
		YES, NO
	}

	/**
	 * Holds the cached result of the RootDetector check; null means not yet checked.
	 */
	private enum HostCheckState {
		YES, NO
	}

	/**
	 * Constant names double as lowercase language codes, since toString returns the name, and each
	 * is paired with a country code to build tags such as "in-ID".
	 */
	public enum AppLocale {

		en("US"),
		in("ID"),
		ms("MY"),
		es("ES"),
		;

		private String countryCode;

		AppLocale(String  _countryCode) {
			this.countryCode = _countryCode;
		}

		public String getCountryCode(){
			return this.countryCode;
		}

		/**
		 * Compares the language case-insensitively with each constant and returns
		 * "language-COUNTRY". Any unmatched language, including null, gives "en-US".
		 */
		public static String getLocaleForLanguage(String language){
			String localeWithCountryCodeTag = "";
			if (en.toString().equalsIgnoreCase(language)) {
				localeWithCountryCodeTag = en.toString() + "-" + en.getCountryCode();
			} else if (in.toString().equalsIgnoreCase(language)) {
				localeWithCountryCodeTag = in.toString() + "-" + in.getCountryCode();
			} else if (ms.toString().equalsIgnoreCase(language)) {
				localeWithCountryCodeTag = ms.toString() + "-" + ms.getCountryCode();
			} else if (es.toString().equalsIgnoreCase(language)) {
				localeWithCountryCodeTag = es.toString() + "-" + es.getCountryCode();
			} else { // Default case: English US
				localeWithCountryCodeTag = en.toString() + "-" + en.getCountryCode();
			}

			return localeWithCountryCodeTag;
		}
	}
}
