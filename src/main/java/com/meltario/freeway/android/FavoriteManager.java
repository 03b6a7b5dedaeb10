package com.meltario.freeway.android;

import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Content;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Marks and unmarks favourite apps. A change goes to the server through {@link SessionManager};
 * when the server answers, every catalog entry of that app takes the new flag (the content's
 * operatorAvailable flag holds "favourite") and, if the change was asked with notification, the
 * listeners learn the resulting state (the old one when the server refused).
 */
public class FavoriteManager {

    public interface FavoriteListener {
        void onFavoriteChanged(boolean isAdded);
    }

    private static FavoriteManager instance;

    private final List<FavoriteListener> listeners = new CopyOnWriteArrayList<FavoriteListener>();
    /** App ids whose answer the listeners are waiting for. */
    private final List<Integer> notifyIds = new ArrayList<Integer>();
    private SessionManager sessionManager;

    public static synchronized FavoriteManager getInstance() {
        if (instance == null) {
            instance = new FavoriteManager();
        }
        return instance;
    }

    private SessionManager getSessionManager() {
        synchronized (this) {
            if (sessionManager == null) {
                sessionManager = ServiceLocator.get(SessionManager.class);
                sessionManager.eventBus.register(new FavoriteEventCallback(this));
            }
            return sessionManager;
        }
    }

    public void addListener(FavoriteListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Drops every listener (the screen that listened is gone). */
    public void release() {
        listeners.clear();
    }

    /** Switches the app's favourite state; the listeners learn the result. */
    public void toggleFavorite(int contentId) {
        request(contentId, !isFavorite(contentId), true);
    }

    /** Switches each app's favourite state; notify says whether the listeners learn the results. */
    public void toggleFavorites(List<Content> contents, boolean notify) {
        for (Content content : contents) {
            request(content.getContentId(), !content.isOperatorAvailable(), notify);
        }
    }

    /** Sets each app's favourite state to favorite, without telling the listeners. */
    public void update(List<Content> contents, boolean favorite) {
        for (Content content : contents) {
            request(content.getContentId(), favorite, false);
        }
    }

    private void request(int contentId, boolean favorite, boolean notify) {
        synchronized (notifyIds) {
            if (notify && !notifyIds.contains(contentId)) {
                notifyIds.add(contentId);
            }
        }
        getSessionManager().setFavorite(contentId, favorite);
    }

    /** Whether any catalog entry of the app is a favourite. */
    private boolean isFavorite(int contentId) {
        for (Content content : findContents(contentId)) {
            if (content.isOperatorAvailable()) {
                return true;
            }
        }
        return false;
    }

    private List<Content> findContents(int contentId) {
        List<Content> found = new ArrayList<Content>();
        CatalogManager catalog = ServiceLocator.get(CatalogManager.class);
        List<Campaign> campaigns = catalog.campaignStore.getCampaigns();
        synchronized (campaigns) {
            for (Campaign campaign : campaigns) {
                Content content = campaign.getContent();
                if (content != null && content.getContentId() == contentId && !found.contains(content)) {
                    found.add(content);
                }
            }
        }
        return found;
    }

    /** The server answered for one app. */
    final void onFavoriteEvent(SessionManager.FavoriteEvent event) {
        boolean favorite = event.action == SessionManager.FavoriteAction.FAV_SUCCESS
                || event.action == SessionManager.FavoriteAction.UNFAV_FAIL;
        boolean changed = event.action == SessionManager.FavoriteAction.FAV_SUCCESS
                || event.action == SessionManager.FavoriteAction.UNFAV_SUCCESS;
        if (changed) {
            for (Content content : findContents(event.appId)) {
                content.setOperatorAvailable(favorite);
            }
            // The favourites list is built from these flags: rebuild it for the screens.
            ServiceLocator.get(CatalogManager.class).refreshList();
        }
        boolean notify;
        synchronized (notifyIds) {
            notify = notifyIds.remove(Integer.valueOf(event.appId));
        }
        if (notify) {
            for (FavoriteListener listener : listeners) {
                listener.onFavoriteChanged(favorite);
            }
        }
    }

    /** Takes the favourite events off the session manager's bus. */
    static class FavoriteEventCallback extends EventCallback<Object> {
        final FavoriteManager owner;

        FavoriteEventCallback(FavoriteManager owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent(Event<Object> source, Object... args) {
            Object value = source.getValue();
            if (value instanceof SessionManager.FavoriteEvent) {
                owner.onFavoriteEvent((SessionManager.FavoriteEvent) value);
            }
        }
    }
}
