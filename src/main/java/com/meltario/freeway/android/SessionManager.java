package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Looper;

import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.catalog.WebApiCalls;

/**
 * The user's favourite apps on the server (POST setFavorite). The outcome of each request is posted
 * on {@link #eventBus} as a {@link FavoriteEvent}, on the main thread.
 */
public class SessionManager implements ServiceLocator.ServiceModule {

    public enum FavoriteAction {
        FAV_SUCCESS, FAV_FAIL, UNFAV_SUCCESS, UNFAV_FAIL
    }

    /** The outcome of marking (FAV_) or unmarking (UNFAV_) one app. */
    public static class FavoriteEvent {
        public final FavoriteAction action;
        public final int appId;

        public FavoriteEvent(FavoriteAction action, int appId) {
            this.action = action;
            this.appId = appId;
        }
    }

    /** Delivers every posted event to every subscriber, in posting order. */
    public static class EventBus {
        private final Event<Object> events = Event.create(Event.NotifyMode.NEVER);

        public void post(Object event) {
            events.setValue(event);
        }

        public void register(EventCallback<Object> subscriber) {
            events.addListener(subscriber);
        }
    }

    public final EventBus eventBus = new EventBus();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppSettings settings;

    @Override
    public void initialize() {
        settings = ServiceLocator.get(AppSettings.class);
    }

    /** Marks (favorite true) or unmarks the app on the server. */
    public void setFavorite(int appId, boolean favorite) {
        try {
            WebApiCalls.setFavorite(new FavoriteCallback(this, mainHandler,
                    SponsoredDataApplication.currentActivity == null ? null : SponsoredDataApplication.currentActivity.errorHandler,
                    SponsoredDataApplication.currentActivity, false, favorite, appId),
                    appId, favorite, new WebApiCalls.RequestOptions(settings, true, false), true);
        } catch (InterruptedException e) {
            Logger.logException(e);
            eventBus.post(new FavoriteEvent(favorite ? FavoriteAction.FAV_FAIL : FavoriteAction.UNFAV_FAIL, appId));
        }
    }
}
