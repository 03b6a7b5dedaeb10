package com.meltario.freeway.android.ui.fragments;

import android.os.Handler;
import android.os.Looper;

import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.meltario.freeway.android.CatalogManager.UpdateType;

/**
 * Hands every catalog state change to CategoryListFragment on the UI thread, whichever thread
 * set the state. It is registered from onStart to onStop.
 */
class CatalogUpdateListener extends EventCallback<UpdateType> implements Runnable {
    final CategoryListFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    CatalogUpdateListener(CategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onEvent(Event<UpdateType> source, Object... args) {
        this.mainHandler.post(this);
    }

    @Override
    public void run() {
        this.fragment.onCatalogUpdated();
    }
}
