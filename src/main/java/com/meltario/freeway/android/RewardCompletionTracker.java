/*
 * Tracks progress toward app rewards and sends the reward's conversion URL once its goal is met.
 * Rewards are JSON objects in one in-memory map keyed by package and phone number, saved as a
 * single string in AppSettings. A CPA reward converts on its first check, a CPA_DATA reward after
 * the app uses a set number of traffic bytes, and a CPA_TIME reward after a set time.
 * RewardCheckTask drives the checks on background threads, and ConversionUrlCallback removes or
 * resets the reward once the server answers. initialize must run first, since it sets the settings
 * and system services.
 */
package com.meltario.freeway.android;

import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.core.lib.app.ContextProvider;
import com.core.lib.util.Logger;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.catalog.WebApiCalls;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardCompletionTracker implements ServiceLocator.ServiceModule {

	private static final String TAG = "RewardCompletionTracker";

	/**
	 * Field names stored in each reward's JSON object; toString gives the exact key string.
	 */
	private enum RewardKey {
		rewardId,
		contentId,
		packageName,
		conversionUrl,
		playStoreUrl,
		rewardType,
		totalDataToConsume,
		previousTrafficStats,
		totalConsumeDataTillPreviousSession,
		dataConsumed,
		totalTimeToElapse,
		previousTimeElapsedStats,
		timeElapsed,
		isAppInstalledAndOpened,
		isConversionApiInProcess
	}

	/**
	 * Stored in JSON by ordinal, so reordering these constants would change the meaning of saved
	 * rewards.
	 */
	public enum RewardType {
		CPA, CPA_DATA, CPA_TIME
	};

	public static class RewardInfo {
		public int rewardId;
		public int contentId;
		public String packageName;
		public String conversionUrl;
		public String playStoreUrl;
		public RewardType rewardType;
		public long totalDataToConsume;
		public long dataConsumed;
		public long totalTimeToElapse;
		public long timeElapsed;
		public long totalConsumeDataTillPreviousSession;
	}

	/**
	 * Maps "packageName-phoneNumber" to that reward's JSON object. The process methods mutate
	 * these same objects in place, so a change shows up here before it is saved.
	 */
	JSONObject rewards = new JSONObject();

	Context context;
	private AppSettings settings;
	private TelephonyManager telephonyManager;
	private NetworkStatsManager networkStatsManager;
	/**
	 * Millisecond timestamp of the last time check, shared across packages and check threads. Zero
	 * means the next CPA_TIME check starts counting from that moment.
	 */
	long lastTrafficCheckTime = 0;
	/**
	 * Cached so that a stored ordinal can be turned back into a RewardType by index.
	 */
	private RewardType[] rewardTypes = RewardType.values();

	/**
	 * Package seen by the previous check, used to detect a switch between apps.
	 */
	String lastPackageName;
	RewardListener listener;

	public interface RewardListener {
		void onRewardEarned(RewardInfo reward);
	}

	public void setListener(RewardListener listener) {
		this.listener = listener;
	}

	@Override
	public void initialize() {
		this.context = ContextProvider.getContext();
		settings = ServiceLocator.get(AppSettings.class);
		loadRewards();
		// Below API 23 both managers stay null and are passed to Utils as null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			networkStatsManager = (NetworkStatsManager) context
					.getSystemService("netstats");
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
	}

	/**
	 * Loads the saved map and clears every reward's in-process flag, since no request from an
	 * earlier run can still be pending, then saves the map back. A JSON parse error leaves the map
	 * empty.
	 */
	private void loadRewards() {
		String rewardsJson = settings.get(AppSettings.ConfigKey.ALL_TYPE_REWARDS,
				true);

		// Clear the legacy reward id to conversion url mapping
		String meltarioRewaridsJSON = settings.get(AppSettings.ConfigKey.MELTARIO_REWARD_ID_TO_CONVERSION_URL_JSON,
				true);
		if(!TextUtils.isEmpty(meltarioRewaridsJSON))
		{
			settings.set(AppSettings.ConfigKey.MELTARIO_REWARD_ID_TO_CONVERSION_URL_JSON,
					null, true);
		}

		try {
			if (!TextUtils.isEmpty(rewardsJson)) {
				rewards = new JSONObject(rewardsJson);
				Iterator<String> iter = rewards.keys();
				while (iter.hasNext()) {
					JSONObject reward = rewards.optJSONObject(iter.next());
					reward.put(RewardKey.isConversionApiInProcess.toString(),
							false);
				}
				saveRewards();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the package and the stored phone number, so "com.example.app" and "555" give
	 * "com.example.app-555". Returns null when either part is empty, so no reward can be stored or
	 * found until a phone number is saved.
	 */
	final String buildRewardKey(String packageName) {
		String phoneNumber = settings.get(
				AppSettings.ConfigKey.PHONE_NUMBER, true);
		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(packageName)) {
			return null;
		}

		return packageName + "-" + phoneNumber;
	}

	private JSONObject getRewardObject(String packageName) {
		JSONObject rewardObj = null;
		String rewardKey = buildRewardKey(packageName);
		if (!TextUtils.isEmpty(rewardKey)) {
			rewardObj = rewards.optJSONObject(rewardKey);
		}
		return rewardObj;
	}

	final void removeReward(String packageName) {
		String rewardKey = buildRewardKey(packageName);
		if (!TextUtils.isEmpty(rewardKey)) {
			synchronized (rewards) {
				// isNull is also true for a missing key, so settings are rewritten only when
				// something is actually removed.
				if (!rewards.isNull(rewardKey)) {
					rewards.remove(rewardKey);
					saveRewards();
				}
			}
		}
	}

	/**
	 * Removes the reward only if its id matches, so a newer reward saved for the same package
	 * survives a late clear of an older one.
	 */
	public void clearRewardIfMatches(String packageName, int rewardId) {
		JSONObject rewardObj = getRewardObject(packageName);
		if (rewardObj != null
				&& rewardId == rewardObj.optInt(RewardKey.rewardId
						.toString())) {
			removeReward(packageName);
		}
	}

	private void saveRewards() {
		synchronized (rewards) {
			settings.set(AppSettings.ConfigKey.ALL_TYPE_REWARDS,
					rewards.toString(), true);
		}
	}

	/**
	 * Puts the object into the map without saving; persistReward pairs this with saveRewards.
	 */
	private void storeReward(String packageName, JSONObject rewardObj) {
		try {
			String rewardKey = buildRewardKey(packageName);
			if (!TextUtils.isEmpty(rewardKey) && rewardObj != null) {
				synchronized (rewards) {
					rewards.put(rewardKey, rewardObj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores and saves a reward, but ignores an empty package name, a null object or an object
	 * with no fields.
	 */
	private void persistReward(String packageName, JSONObject rewardObj) {
		if (TextUtils.isEmpty(packageName) || rewardObj == null
				|| !rewardObj.keys().hasNext()) {
			return;
		}

		Logger.debug(TAG, "packageName=>" + packageName + " rewardObj=>"
				+ rewardObj.toString());

		storeReward(packageName, rewardObj);
		saveRewards();
	}

	/**
	 * Keeps the reward in the settings, unless a reward of the same type and
	 * id is already tracked for its package.
	 * 
	 * @param reward
	 */

	public void saveReward(RewardInfo reward) {
		if (reward == null || TextUtils.isEmpty(reward.packageName)) {
			return;
		}

		try {
			JSONObject rewardObj = getRewardObject(reward.packageName);
			// A new object is written only when no reward exists yet or the stored one has a
			// different type or id. Calling this again for the same reward keeps its progress.
			if (rewardObj == null
					|| rewardObj.optInt(RewardKey.rewardType.toString()) != reward.rewardType
							.ordinal()
					|| rewardObj.optInt(RewardKey.rewardId.toString()) != reward.rewardId) {
				
				// On a type or id mismatch the existing object is overwritten in place, which
				// resets every progress counter.
				if (rewardObj == null) {
					rewardObj = new JSONObject();
				}

				rewardObj.put(RewardKey.rewardId.toString(), reward.rewardId);
				rewardObj.put(RewardKey.contentId.toString(), reward.contentId);
				rewardObj.put(RewardKey.packageName.toString(),
						reward.packageName);
				rewardObj.put(RewardKey.conversionUrl.toString(),
						reward.conversionUrl);
				rewardObj.put(RewardKey.playStoreUrl.toString(),
						reward.playStoreUrl);
				rewardObj.put(RewardKey.rewardType.toString(),
						reward.rewardType.ordinal());
				rewardObj.put(RewardKey.totalDataToConsume.toString(),
						reward.totalDataToConsume);
				rewardObj.put(RewardKey.dataConsumed.toString(), 0);				
				// Snapshots the app's current traffic byte count as the baseline that
				// processDataReward measures usage from.
				rewardObj.put(RewardKey.previousTrafficStats.toString(),
						getTrafficBytes(reward.packageName));
				rewardObj.put(RewardKey.totalTimeToElapse.toString(),
						reward.totalTimeToElapse);
				rewardObj.put(RewardKey.timeElapsed.toString(), 0);
				rewardObj.put(RewardKey.previousTimeElapsedStats.toString(), 0);
				rewardObj.put(RewardKey.isAppInstalledAndOpened.toString(),
						false);
				rewardObj.put(RewardKey.isConversionApiInProcess.toString(),
						false);
				
				persistReward(reward.packageName, rewardObj);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new RewardCheckTask thread for each call and returns at once.
	 */
	public void checkPackageAsync(String packageName, boolean isForegroundCheck) {
		new RewardCheckTask(this, packageName, isForegroundCheck).start();
	}

	/**
	 * If the package differs, ignoring case, from the last one seen, this gives the previous
	 * package's reward one final update, not as a new session, and resets the time counter. It
	 * returns true on any switch, even when no key could be built for the previous package.
	 * packageName must be non-null; RewardCheckTask only passes a non-empty name.
	 */
	final boolean handlePackageSwitch(String packageName) {
		boolean switchedPackage = false;
		if (!TextUtils.isEmpty(lastPackageName)
				&& !packageName.equalsIgnoreCase(lastPackageName)) {
			String previousRewardKey = buildRewardKey(lastPackageName);
			if (!TextUtils.isEmpty(previousRewardKey)) {
				JSONObject rewardObj = rewards.optJSONObject(previousRewardKey);
				if (rewardObj != null) {
					processReward(rewardObj, false); // is run in same thread
														// since other
														// processReward call
														// after this also
														// happens in same
														// thread
				}
				lastTrafficCheckTime = 0;
			}
			switchedPackage = true;
		}
		return switchedPackage;
	}

	/**
	 * Dispatches on the stored type ordinal. CPA and CPA_DATA reset the time counter after their
	 * update. CPA_TIME leaves it alone, because processTimeReward itself uses and advances it. An
	 * out-of-range ordinal throws inside the try and is only printed.
	 */
	void processReward(JSONObject rewardObj, boolean isNewSession) {
		try {
			String packageName = rewardObj.optString(RewardKey.packageName
					.toString());
			int rewardType = rewardObj.optInt(RewardKey.rewardType.toString());
			switch (rewardTypes[rewardType]) {
			case CPA:
				startConversion(packageName, rewardObj);
				lastTrafficCheckTime = 0;
				break;
			case CPA_DATA:
				processDataReward(packageName, rewardObj, isNewSession);
				lastTrafficCheckTime = 0;
				break;
			case CPA_TIME:
				processTimeReward(packageName, rewardObj);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startConversion(String packageName, JSONObject rewardObj)
			throws JSONException {

		// The flag blocks a second request for this reward while one is pending. It is saved
		// before the request goes out and is cleared by resetConversionState on failure.
		if (!rewardObj.optBoolean(RewardKey.isConversionApiInProcess
				.toString())) {
			String conversionUrl = rewardObj.optString(RewardKey.conversionUrl
					.toString());

			rewardObj
					.put(RewardKey.isConversionApiInProcess.toString(), true);
			persistReward(packageName, rewardObj);
			sendConversionUrl(packageName, conversionUrl);
		}
	}

	/**
	 * isNewSession is true when the check comes right after a switch to this package.
	 */
	private void processDataReward(String packageName, JSONObject rewardObj,
			boolean isNewSession) throws JSONException {
		long previousTrafficStats = rewardObj
				.optLong(RewardKey.previousTrafficStats.toString());
		long totalDataToConsume = rewardObj
				.optLong(RewardKey.totalDataToConsume.toString());
		long dataConsumed = rewardObj.optLong(RewardKey.dataConsumed.toString());
		long newTrafficStats = getTrafficBytes(packageName);

		// Records the progress as it stood before this session began.
		if (isNewSession) {
			rewardObj.put(
					RewardKey.totalConsumeDataTillPreviousSession.toString(),
					dataConsumed);
		}

		// A zero baseline adds no usage this round; it only sets the baseline below for the next
		// check.
		if (previousTrafficStats == 0) {
			if (dataConsumed > 0)
				dataConsumed = dataConsumed;
			else
				dataConsumed = 0;
		} else {
			// Adds the growth since the last reading: baseline 1000, new reading 1500 and 200
			// already consumed give 700. A reading below the baseline counts the whole new reading
			// as fresh usage.
			if (newTrafficStats >= previousTrafficStats) {
				dataConsumed += (newTrafficStats - previousTrafficStats);
			} else {
				dataConsumed += newTrafficStats;
			}
		}

		rewardObj.put(RewardKey.previousTrafficStats.toString(),
				newTrafficStats);

		// Capped so that progress never exceeds the goal.
		if (dataConsumed >= totalDataToConsume) {
			dataConsumed = totalDataToConsume;
		}

		rewardObj.put(RewardKey.dataConsumed.toString(), dataConsumed);

		// While a request is pending nothing is saved here; the update stays in the in-memory map
		// until the next save.
		if (!rewardObj.optBoolean(RewardKey.isConversionApiInProcess
				.toString())) {
			if (dataConsumed >= totalDataToConsume) {
				String conversionUrl = rewardObj
						.optString(RewardKey.conversionUrl.toString());
				rewardObj.put(
						RewardKey.isConversionApiInProcess.toString(), true);
				persistReward(packageName, rewardObj);
				sendConversionUrl(packageName, conversionUrl);
			} else {
				persistReward(packageName, rewardObj);
			}
		}
	}

	private void processTimeReward(String packageName, JSONObject rewardObj)
			throws JSONException {
		Logger.debug(TAG, "package name: " + packageName);

		long newTime;
		long timeDiff;

		// A zero timestamp starts counting now, so the first check after a reset adds no time.
		if (lastTrafficCheckTime == 0)
			lastTrafficCheckTime = System.currentTimeMillis();

		newTime = System.currentTimeMillis();
		timeDiff = newTime - lastTrafficCheckTime;

		long timeToElapseTillPreviousSession = rewardObj
				.optLong(RewardKey.timeElapsed.toString());

		long totalTimeToElapse = rewardObj.optLong(RewardKey.totalTimeToElapse
				.toString());
		// Adds the time since the last check to the stored total: 40000 ms stored and a check
		// 10000 ms later give 50000 ms, capped at totalTimeToElapse.
		long elapsedTime = timeDiff + timeToElapseTillPreviousSession;
		if (elapsedTime >= totalTimeToElapse) {
			elapsedTime = totalTimeToElapse;
		}

		rewardObj.put(RewardKey.timeElapsed.toString(), elapsedTime);
		Logger.debug(TAG, "timeElapsed: " + elapsedTime);

		if (!rewardObj
				.optBoolean(RewardKey.isConversionApiInProcess.toString())) {
			if (elapsedTime >= totalTimeToElapse) {
				String conversionUrl = rewardObj
						.optString(RewardKey.conversionUrl.toString());
				rewardObj.put(
						RewardKey.isConversionApiInProcess.toString(), true);
				persistReward(packageName, rewardObj);
				sendConversionUrl(packageName, conversionUrl);
			} else {
				persistReward(packageName, rewardObj);
			}
		}

		// Advanced even when nothing is saved, so the next check counts only the time after this
		// one.
		lastTrafficCheckTime = newTime;
	}

	/**
	 * Returns 0 when Utils.getAppUid gives -1 for the package.
	 */
	private long getTrafficBytes(String packageName) {
		int appUid = Utils.getAppUid(packageName);
		if (appUid != -1) {
			return Utils.getUidTrafficBytes(appUid, networkStatsManager,
					telephonyManager);
		} else
			return 0;
	}

	/**
	 * Sends the URL through WebApiCalls with a ConversionUrlCallback for this package. When an
	 * activity is open, its alert helper is passed along for errors. An interrupted call clears
	 * the in-process flag at once.
	 */
	private void sendConversionUrl(String packageName, String conversionUrl) {
		Logger.debug(TAG, "packageName: " + packageName + "conversionUrl "
				+ conversionUrl);

		try {
			AlertHelper alertHelper = null;

				if (SponsoredDataApplication.currentActivity != null) {
					alertHelper = SponsoredDataApplication.currentActivity.errorHandler;
				}

			WebApiCalls.getFromUrl(new ConversionUrlCallback(this, null,
					alertHelper, SponsoredDataApplication.currentActivity,
					true, packageName), conversionUrl, new WebApiCalls.RequestOptions(
					settings, false, false), true);

		} catch (InterruptedException e) {
			resetConversionState(packageName);
			e.printStackTrace();
		}
	}

	/**
	 * Clears the in-process flag and saves, so the next check may send the conversion URL again.
	 */
	final void resetConversionState(String packageName) {
		JSONObject rewardObj = getRewardObject(packageName);
		if (rewardObj != null) {
			try {
				rewardObj.put(
						RewardKey.isConversionApiInProcess.toString(),
						false);
				persistReward(packageName, rewardObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds a RewardInfo from the stored JSON, or returns null if none is stored. Missing
	 * fields read as 0 or an empty string through the opt getters. The baselines and the boolean
	 * flags aren't copied.
	 */
	public RewardInfo getReward(String packageName) {
		RewardInfo reward = null;
		JSONObject rewardObj = getRewardObject(packageName);
		if (rewardObj != null) {
			reward = new RewardInfo();
			reward.rewardId = rewardObj
					.optInt(RewardKey.rewardId.toString());
			reward.contentId = rewardObj
					.optInt(RewardKey.contentId.toString());
			reward.packageName = rewardObj
					.optString(RewardKey.packageName.toString());
			reward.conversionUrl = rewardObj
					.optString(RewardKey.conversionUrl.toString());
			reward.playStoreUrl = rewardObj
					.optString(RewardKey.playStoreUrl.toString());
			reward.rewardType = rewardTypes[rewardObj
					.optInt(RewardKey.rewardType.toString())];
			reward.totalDataToConsume = rewardObj
					.optLong(RewardKey.totalDataToConsume.toString());

			reward.dataConsumed = rewardObj
					.optLong(RewardKey.dataConsumed.toString());

			reward.totalTimeToElapse = rewardObj
					.optLong(RewardKey.totalTimeToElapse.toString());

			reward.timeElapsed = rewardObj
					.optLong(RewardKey.timeElapsed.toString());
			reward.totalConsumeDataTillPreviousSession = rewardObj
					.optLong(
							RewardKey.totalConsumeDataTillPreviousSession
									.toString());
		}

		return reward;
	}
	

}
