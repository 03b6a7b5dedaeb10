/*
 * Times app sessions and reports their duration and data usage to analytics. startSession keeps
 * one session open per package. Switching to another package reports the old session and begins
 * the new one, while repeated calls for the same package only refresh the usage high-water marks.
 * Session state lives in fields shared by all methods: beginSession seeds them, updateUsage raises
 * them, and reportSession reads them. Sessions for the app's own package go out as
 * FREEWAY_SESSION_TIME. Others go out as APP_SESSION_TIME to two destinations, and REWARD sessions
 * use the reward record from RewardCompletionTracker.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.os.Build;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.events.EventEnums;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.vpn.usage.data.UsageSession;
import com.meltario.vpn.usage.data.UsageTracker;
import com.meltario.vpn.state.RequestCallback;

import java.util.HashMap;
import java.util.Map;

public class SessionTracker {
    private String                          sessionPackage;
    private int                             campaignId;
    private int                             appId;
    private long                            startUsage;
    private long                            maxUsage;
    private long                            rewardTimeLimit;
    private long                            sessionStartTime;

    private Context                         context;

    private EventTracker                    analytics;
    private RewardCompletionTracker         rewardStore;
    private String                          ownPackageName;

    private SessionType                     sessionType;

    public enum SessionType {
        FREEWAY,
        REWARD,
        OFFER
    }

    private RewardCompletionTracker.RewardType rewardType;



    public SessionTracker(Context context) {
        this.context = context;
        this.ownPackageName = this.context.getPackageName();
        this.analytics = ServiceLocator.get(com.meltario.freeway.android.events.EventTracker.class);
        this.rewardStore = ServiceLocator.get(RewardCompletionTracker.class);
    }

    //---------------------------------------------------------------
    // Reports the session for the currently running package, if any
    //---------------------------------------------------------------
    public void endSession() {

        // If an app is being tracked, report the session
        if(sessionPackage != null && context != null) {
            // A zero start time means no session was begun, so nothing is reported. After
            // reporting, every field is reset so the next startSession begins cleanly.
            if (sessionStartTime != 0) {
                reportSession(this.sessionPackage, System.currentTimeMillis() - sessionStartTime, appId);
                sessionPackage = null;
                sessionStartTime = 0;
                appId = 0;
                campaignId = 0;
                sessionType = null;
                rewardType = null;
                maxUsage = 0;
                startUsage = 0;
                rewardTimeLimit = 0;
            }
        }
    }

    //---------------------------------------------------------------------------------------
    // Ends the session for running package, if different from <package>
    // otherwise continues.
    //---------------------------------------------------------------------------------------
    public void startSession(String packageName, SessionType type) {
        // Usage for the running session is refreshed before any decision, so a session reported
        // just below includes the latest high-water mark.
        updateUsage(sessionPackage, sessionType);
        // The comparison ignores case. A repeated call for the same package keeps the original
        // start time and type, even if a different type is passed.
        if (sessionPackage == null || !sessionPackage.equalsIgnoreCase(packageName)) {
            if (sessionPackage != null) {
                reportSession(sessionPackage, System.currentTimeMillis() - sessionStartTime, appId);
            }
            beginSession(packageName, type);
        }
    }

    private void updateUsage(String sessionPackage, SessionType sessionType) {
        // The parameters shadow the fields, but startSession passes the fields themselves. A null
        // package or type means no session is open.
        if (sessionPackage == null || this.sessionType == null) {
            return;
        }
        // maxUsage only ever grows. For example, readings of 5,000 then 3,000 bytes leave 5,000,
        // and a reading of 0 is ignored.
        if (sessionType == SessionType.OFFER) {
            long remData = UsageTracker.getUsedData(context, campaignId);
            if (remData != 0) {
                if (remData > maxUsage)
                    maxUsage = remData;
            }
        }
        else if (sessionType == SessionType.REWARD) {
            RewardCompletionTracker.RewardInfo rwInfo = rewardStore.getReward(sessionPackage);
            if(rwInfo != null) {
                if (rwInfo.dataConsumed != 0) {
                    if (rwInfo.dataConsumed > maxUsage) {
                        maxUsage = rwInfo.dataConsumed;
                    }
                }
                if (rwInfo.timeElapsed != 0) {
                    if (rwInfo.timeElapsed > rewardTimeLimit) {
                        rewardTimeLimit = rwInfo.timeElapsed;
                    }
                }
            }
        }
    }

    //---------------------------------------
    // Begins a session for the next package
    //---------------------------------------
    private void beginSession(String packageName, SessionType type) {
        campaignId = 0;
        appId = 0;
        maxUsage = 0;
        startUsage = 0;
        rewardTimeLimit = 0;
        rewardType = null;
        // An OFFER session takes its ids from the profile registered for the package. The current
        // used-data figure becomes both startUsage and maxUsage, so session usage starts at 0.
        // Without a profile all values stay 0.
        if (type == SessionType.OFFER) {
            if (RequestCallback.getProfiles() != null && RequestCallback.getProfiles().get(packageName) != null) {
                appId = ((UsageSession) RequestCallback.getProfiles().get(packageName)).getUid();
                campaignId = ((UsageSession) RequestCallback.getProfiles().get(packageName)).getContentId();
                maxUsage = UsageTracker.getUsedData(context, campaignId);
                startUsage = maxUsage;
            }
        }
        else if (type == SessionType.REWARD) {
            RewardCompletionTracker.RewardInfo rwInfo = rewardStore.getReward(packageName);
            if(rwInfo != null) {
                appId = rwInfo.contentId;
                campaignId = rwInfo.rewardId;
                maxUsage = rwInfo.dataConsumed;
                startUsage = maxUsage;
                rewardTimeLimit = rwInfo.timeElapsed;
                rewardType = rwInfo.rewardType;
            }
        }
        this.sessionType = type;
        this.sessionPackage = packageName;
        // The start time is set last, after the fields, so endSession's non-zero check only passes
        // once a session is fully seeded.
        this.sessionStartTime = System.currentTimeMillis();
    }

    //------------------------------------------------------------------
    // Reports the duration and usage of a package session
    //------------------------------------------------------------------
    public void reportSession(String packageName, long duration, int uid) {
        long adjustedDuration;
        long usage = 0;
        boolean logEvent = true;
        Map<String, Object> eventProperties = new HashMap<>();
        Map<String, Object> analyticsProps = new HashMap<>();

        eventProperties.put(EventTracker.EventKey.packageName.toString(), packageName);
        eventProperties.put(EventTracker.EventKey.duration.toString(),
                String.valueOf(duration));

        // The app's own package is reported with only package name and duration, whatever the
        // session type.
        if (packageName.equalsIgnoreCase(ownPackageName)) {
            // Track event
            analytics.track(EventTracker.EventType.FREEWAY_SESSION_TIME,
                    eventProperties);
        }
        else {
            if (uid != 0) {
                eventProperties.put(EventTracker.EventKey.appId.toString(),
                        String.valueOf(uid));
            }
            if (this.campaignId != 0) {
                eventProperties.put(EventTracker.EventKey.campaignId.toString(),
                        String.valueOf(this.campaignId));
            }
            if (this.sessionType == SessionType.OFFER) {
                usage = maxUsage;
                eventProperties.put(EventTracker.EventKey.totalUsageInBytes.toString(),
                            String.valueOf(usage));
                // Example: startUsage 1,000 and maxUsage 5,000 give totalUsageInBytes "5000" and
                // sessionUsage "4000".
                usage -= startUsage;
                eventProperties.put(EventTracker.EventKey.sessionUsage.toString(),
                        String.valueOf(usage));
            }
            else if (this.sessionType == SessionType.REWARD) {
                if (this.rewardType == RewardCompletionTracker.RewardType.CPA_TIME) {
                    // Duration is capped at the reward time limit. For example, 90,000 ms against
                    // a limit of 60,000 reports duration "60000" and totalDurationInSecs "60". A
                    // limit of 0 reports "0" seconds.
                    if(duration > rewardTimeLimit) {
                        adjustedDuration = rewardTimeLimit;
                    } else {
                        adjustedDuration = duration;
                    }
                    String tdSecs = rewardTimeLimit > 0
                                    ? String.valueOf(rewardTimeLimit / 1000)
                                    : "0";
                    eventProperties.put(EventTracker.EventKey.duration.toString(),
                            String.valueOf(adjustedDuration));
                    eventProperties.put(EventTracker.EventKey.totalDurationInSecs.toString(), tdSecs);
                }
                else if (this.rewardType == RewardCompletionTracker.RewardType.CPA_DATA) {
                    RewardCompletionTracker.RewardInfo rwInfo = this.rewardStore.getReward(packageName);
                    // If the reward record has gone, logEvent becomes false and no
                    // APP_SESSION_TIME event is sent for this session.
                    logEvent = (rwInfo != null);
                    if (logEvent) {
                        // For CPA_DATA, both the start and the total are taken fresh from the
                        // reward record rather than from the values tracked during the session.
                        // For example, 2,000 bytes before this session and 7,000 now give
                        // sessionUsage "5000".
                        usage = startUsage = rwInfo.totalConsumeDataTillPreviousSession;
                        usage = maxUsage = rwInfo.dataConsumed;
                        usage -= startUsage;
                        eventProperties.put(EventTracker.EventKey.sessionUsage.toString(),
                                String.valueOf(usage));
                        eventProperties.put(EventTracker.EventKey.totalUsageInBytes.toString(),
                                String.valueOf(maxUsage));
                        // The traffic-stats flag is added only below Android 6.0 (API 23).
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            eventProperties.put(EventTracker.EventKey.isTrafficStatsApiWorking.toString(),
                                    Utils.isTrafficStatsSupported());
                        }
                    }
                }
            }
            if (logEvent) {
                // The copy is taken before packageName is removed. The CleverTap event therefore
                // keeps the package name, while the Freeway event omits it.
                analyticsProps.putAll(eventProperties);
                eventProperties.remove(EventTracker.EventKey.packageName.toString());

                this.analytics.trackEvent(EventTracker.EventType.APP_SESSION_TIME,
                        eventProperties, EventEnums.Destination.Freeway);
                this.analytics.trackEvent(EventTracker.EventType.APP_SESSION_TIME,
                        analyticsProps, EventEnums.Destination.CleverTap);
            }
        }
    }
}
