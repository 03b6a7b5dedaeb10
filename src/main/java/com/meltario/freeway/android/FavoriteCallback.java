/*
 * Reports the outcome of a favorite or unfavorite request for one app by posting a
 * SessionManager.FavoriteEvent to the manager's eventBus. The action comes from the favorite flag
 * and the outcome: success gives FAV_SUCCESS or UNFAV_SUCCESS, while both onFail and onError give
 * FAV_FAIL or UNFAV_FAIL. Both failure paths then return whatever the base class's handling
 * returns.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.util.Logger;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;

import org.json.JSONObject;

class FavoriteCallback extends BaseNetworkCallback<JSONObject> {
    /**
     * Owner of the eventBus that receives every outcome event.
     */
    final SessionManager manager;
    final boolean favorite;
    final int appId;

    /**
     * handler, alert, activity and iv go to the base class as given; favorite is true for a
     * favorite request and false for an unfavorite one.
     */
    FavoriteCallback(final SessionManager manager, Handler handler, AlertHelper alert, Activity activity, boolean iv,
                     boolean favorite, final int appId) {

        super(handler, alert, activity, iv);
        this.manager = manager;
        this.favorite = favorite;
        this.appId = appId;
    }

    @Override
    protected void onSuccess(int statusCode, final ApiResponse<JSONObject> r) {
        SessionManager.FavoriteEvent event = new SessionManager.FavoriteEvent(favorite ? SessionManager.FavoriteAction.FAV_SUCCESS :
                SessionManager.FavoriteAction.UNFAV_SUCCESS, appId);
        manager.eventBus.post(event);
        // Logged only when AppUtils.isDebug() is true; onError posts its event without logging.
        if(AppUtils.isDebug())
            Logger.debug("FavoriteAppsManager", "Marked Fav on Server Successful for:"+ Integer.toString(appId));
    }

    @Override
    protected boolean onFail(int statusCode, ApiError error, final ApiResponse<JSONObject> r) {
        SessionManager.FavoriteEvent event = new SessionManager.FavoriteEvent(favorite ? SessionManager.FavoriteAction.FAV_FAIL :
                SessionManager.FavoriteAction.UNFAV_FAIL, appId);
        manager.eventBus.post(event);
        if(AppUtils.isDebug())
            Logger.debug("FavoriteAppsManager", "Marked Fav Failed for :"+Integer.toString(appId));
        return super.onFail(statusCode, error, r);
    }

    @Override
    protected boolean onError(int statusCode, Exception e) {
        SessionManager.FavoriteEvent event = new SessionManager.FavoriteEvent(favorite ? SessionManager.FavoriteAction.FAV_FAIL :
                SessionManager.FavoriteAction.UNFAV_FAIL, appId);
        manager.eventBus.post(event);
        return super.onError(statusCode, e);
    }
}
