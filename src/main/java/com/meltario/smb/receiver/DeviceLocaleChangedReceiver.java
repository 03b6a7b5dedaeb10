/*
 * Re-applies the app locale on each broadcast and, after a real locale change in a signed-in app,
 * refreshes offer metadata. When the device-locale flag is set, it first copies the device
 * language and full locale tag into settings. The app locale is then set from the stored language,
 * which stays unchanged if the flag is off. Only ACTION_LOCALE_CHANGED with a stored auth token
 * goes on to the denomination and metadata steps.
 */
package com.meltario.smb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.DenominationManager;
import com.meltario.freeway.android.MetaDataManager;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.util.SetupProgressListener;

import java.util.Locale;

public class DeviceLocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every broadcast, before any action check.
        Utils.showToast("Current locale in Standard Format: "+ Utils.getCurrentLocaleTag(),Toast.LENGTH_SHORT,true);
        AppSettings appSettings = ServiceLocator.get(AppSettings.class);
        
        // set the current active locale in shared preferences if device locale active flag is set
        boolean IS_DEVICE_LOCALE_ACTIVE = appSettings.getBoolean(AppSettings.ConfigKey.IS_DEVICE_LOCALE_ACTIVE, true);
        if (IS_DEVICE_LOCALE_ACTIVE) {
            appSettings.putString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE, Locale.getDefault().getLanguage(), true);
            appSettings.putString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT, Utils.getCurrentLocaleTag(), true);
        }
        
        // Runs for any action; when the flag is on, it reads back the language stored just above.
        Utils.setAppLocale(appSettings.getString(AppSettings.ConfigKey.CURRENT_ACTIVE_LOCALE,true), Utils.getCountryFromLocale(appSettings), context);

        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            if (!TextUtils.isEmpty(appSettings.getString(AppSettings.ConfigKey.APP_AUTH_TOKEN,true))) {
                DenominationManager denomMgr = ServiceLocator.get(DenominationManager.class);
                // Turns off denomination display and marks offers for refresh before the metadata
                // upload.
                denomMgr.canShowDenominations(false);

                MetaDataManager metaDataManager = ServiceLocator.get(MetaDataManager.class);
                metaDataManager.setRefreshOffers(true);
                // The cast selects the SetupProgressListener overload of uploadMetaData for the
                // null argument, so no progress is reported.
                metaDataManager.uploadMetaData((SetupProgressListener) null);
            }

        }

    }
}
