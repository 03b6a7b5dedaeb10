/*
 * Keeps the top-up denomination list, backed by the TopupConfig singleton, and refreshes it from
 * the web service on a background thread. canShowDenominations decides from a stored timestamp and
 * the last loaded locale whether a refresh is due, then starts a DenominationRefreshThread.
 * DenominationRequestCallback writes the locale, config and refresh time back into this manager.
 * Listener results and error toasts go through tasks posted to the main looper. initialize must
 * run before any other call, because it sets the settings, handler, request options and cache.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.catalog.TopupConfig;
import com.meltario.freeway.android.catalog.WebApiCalls;

import java.util.List;

public class DenominationManager implements ServiceLocator.ServiceModule {

    AppSettings settings;

    TopupConfig denominationCache;
    DenominationListener listener;
    private final long refreshHours = 24;
    /**
     * Locale read from settings when the last load succeeded. It stays null until then, which
     * makes isRefreshNeeded report that a refresh is due.
     */
    String activeLocale = null;
    private android.os.Handler mainHandler;
    protected WebApiCalls.RequestOptions requestOptions;

    @Override
    public void initialize() {
        settings = ServiceLocator.get(AppSettings.class);
        mainHandler = new Handler(Looper
                .getMainLooper());
        requestOptions = new WebApiCalls.RequestOptions(settings, true, false);
        denominationCache = TopupConfig.getInstance();
    }

    /**
     * Starts a background refresh when rewards are enabled and the data is stale, forced or not
     * loaded. It returns true only when rewards are enabled and nothing is loaded yet, so the
     * caller should wait for the listener. Example: enabled, cache loaded, refreshed 2 hours ago
     * under the same locale, no force: no thread starts and the result is false.
     */
    public boolean canShowDenominations(boolean updateForce) {
        boolean denominationNotLoaded = !denominationCache.isLoaded();
        final boolean enabled = settings.getBoolean(AppSettings.ConfigKey.IS_REWARD_ENABLED, true);

        if (enabled && (isRefreshNeeded() || updateForce || denominationNotLoaded)) {
            DenominationRefreshThread refreshThread = new DenominationRefreshThread(this);
            refreshThread.start();
        }

        return enabled && denominationNotLoaded;
    }


    public void setListener(DenominationListener listener) {
        this.listener = listener;
    }

    public void clearListener(DenominationListener listener) {
        this.listener = null;
    }

    public String getDenomination(String localDenominationName, int denominationAmount) {
        return denominationCache.findOperatorId(localDenominationName, denominationAmount);
    }

    /***
     * This call queries the local denomination cache, which era loaded from TopupConfig {@link #fetchDenominations()}
     * and will not trigger a web service call
     *
     * @return List of known denominations
     * @see #canShowDenominations(boolean)
     */
    public List<TopupConfig.Operator> getDenominations() {
        return denominationCache.getOperators();
    }

    /***
     * This call queries the local denomination cache, which era loaded from TopupConfig {@link #fetchDenominations()}
     * and will not trigger a web service call
     *
     * @return List of known amounts for a specific denomination
     * @see TopupConfig#getDenominations(String)
     * @see #canShowDenominations(boolean)
     */
    public List<Integer> getAmounts(String denomination) {
        return denominationCache.getDenominations(denomination);
    }


    /**
     * Returns false only when the last refresh was less than one day ago and the locale captured
     * then is non-empty and equal to the stored current locale. Example: refreshed 10 hours ago
     * with matching locales gives false; the same time after the locale setting changed gives
     * true.
     */
    private boolean isRefreshNeeded() {
        long lastUpdateTime = settings.getLong(AppSettings.ConfigKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION, true);
        long currentTime = System.currentTimeMillis();
        boolean isOldLast24Hrs = true;
        // Zero means no refresh was recorded (clearSession resets it to 0). The current time is
        // stored and a refresh is still requested.
        if (lastUpdateTime == 0) {
            settings.setLong(AppSettings.ConfigKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION, currentTime, true);
        } else if ((currentTime < lastUpdateTime + DateUtils.DAY_IN_MILLIS) &&
                (!TextUtils.isEmpty(activeLocale) && TextUtils.equals(activeLocale, settings.getString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, true)))) {
            isOldLast24Hrs = false;
        }
        return isOldLast24Hrs;
    }

    void saveRefreshTime() {
        settings.setLong(AppSettings.ConfigKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION, System.currentTimeMillis(), true);

    }

    /***
     * This call will trigger a web service
     */
    void fetchDenominations() {
        try {
            WebApiCalls.getTopupDenominations(new DenominationRequestCallback(this, mainHandler, SponsoredDataApplication.currentActivity == null ? null : SponsoredDataApplication.currentActivity.errorHandler, SponsoredDataApplication.currentActivity, true), null, requestOptions, true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void notifyListener(boolean isEnabled) {
        mainHandler.post(new NotifyListenerTask(this, isEnabled));
    }

    void showMessage(String message) {
        mainHandler.post(new ShowMessageTask(this, message));
    }
}
