// Stand-in for Google Play services' advertising id client (com.google.android.gms.ads.identifier
// .AdvertisingIdClient), which can't be had here. The id is a random UUID made on first use and
// kept in a private SharedPreferences file, so it stays the same for the install. As with Play
// services, it must not be asked for on the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {

    private static final String STORE = "ads_identifier_stand_in";
    private static final String KEY_ID = "advertising_id";

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        SharedPreferences store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = store.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                store.edit().putString(KEY_ID, id).apply();
            }
            return new Info(id);
        }
    }

    public static final class Info {

        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
