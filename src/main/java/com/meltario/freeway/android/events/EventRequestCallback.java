/*
 * Network callback for a single logged event. A success is only logged. A failure or an error
 * first hands the event back to the sender's listener, marked for the Freeway destination, and
 * then lets the base class decide the return value. The sender's listener must be set before a
 * failure arrives, because it is called without a null check.
 */
package com.meltario.freeway.android.events;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.util.Logger;
import com.core.framework.network.model.ApiResponse;
import com.core.framework.network.NetworkCallback.ApiError;
import com.meltario.freeway.android.AlertHelper;
import com.meltario.freeway.android.BaseNetworkCallback;

import org.json.JSONObject;

class EventRequestCallback extends BaseNetworkCallback<JSONObject> {
    final FreewayEventSender outer;
    /**
     * Despite its name, this field holds the event's dispatch mode. It is passed back unchanged,
     * so the listener can dispatch the event again in the same mode.
     */
    final EventEnums.DispatchMode listener;
    final String event;


    EventRequestCallback(FreewayEventSender outer, Handler objectStore, AlertHelper alertHelper, Activity activity, boolean showErrorDialog, EventEnums.DispatchMode listener, String event) {
        super(objectStore, alertHelper, activity, showErrorDialog);
        this.outer=outer;
        this.listener=listener;
        this.event=event;
    }

    @Override
    protected void onSuccess(int statusCode, ApiResponse<JSONObject> response) {
        super.onSuccess(statusCode, response);
        Logger.log("FreewayEventTracker", "On Success");
    }

    @Override
    protected boolean onFail(int statusCode, ApiError apiError, ApiResponse<JSONObject> response)  {
        Logger.log("FreewayEventTracker", "On Fail");

        // hand the failed event back to the listener
        outer.listener.onEvent(listener, event, EventEnums.Destination.Freeway);
        // The event is handed back before the base class handles the failure, so it is returned
        // whatever the base class decides.
        return super.onFail(statusCode, apiError, response);
    }

    @Override
    protected boolean onError(int statusCode, Exception e) {
        Logger.log("FreewayEventTracker", "onError: statusCode=" + statusCode);
        Logger.logException(e);
        // An error is handled the same way as a failed response, so the event reaches the listener
        // either way.
        outer.listener.onEvent(listener, event, EventEnums.Destination.Freeway);
        return super.onError(statusCode, e);

    }
}
