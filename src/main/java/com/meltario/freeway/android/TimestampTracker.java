/*
 * Records and reads the current time per integer status, stored in AppContextService under the
 * status written as a string, e.g. status 3 under key "3".
 */
package com.meltario.freeway.android;

import android.content.Context;

import com.core.lib.service.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

public class TimestampTracker implements ServiceLocator.ServiceModule {


    protected AppContextService store;

    private AppSettings settings;
    private Context context;
    private List<Object> items = new ArrayList<Object>();

    public TimestampTracker(Context context) {
        this.context = context;
    }

    /**
     * Must run before recordTime or getTime, which both use store.
     */
    @Override
    public void initialize() {
        settings = ServiceLocator.get(AppSettings.class);
        store = ServiceLocator.get(AppContextService.class);

    }

    public void recordTime(int status) {
        store.putLong(String.valueOf(status), System.currentTimeMillis());
    }

    public long getTime(int status) {
        return store.getLong(String.valueOf(status));
    }
}
