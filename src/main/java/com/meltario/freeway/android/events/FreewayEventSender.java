/*
 * Sends one event's JSON to Freeway through WebApiCalls.logEvent. The callback is bound to the
 * current activity and that activity's error handler, and asks for an error dialog. If the call is
 * interrupted, the event goes back to the listener exactly as it does on a network failure.
 */
package com.meltario.freeway.android.events;

import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.SponsoredDataApplication;
import com.meltario.freeway.android.catalog.WebApiCalls;

class FreewayEventSender  extends EventDispatcher {

    public FreewayEventSender(AppSettings prefs) {
        super(prefs);
    }

    public void send(final String json, final EventEnums.DispatchMode mode, final String event) {
        try {
            // With no current activity, both the error handler and the activity passed here are
            // null.
            WebApiCalls.logEvent(new EventRequestCallback(this, null,
                    SponsoredDataApplication.currentActivity != null ?
                            SponsoredDataApplication.currentActivity.errorHandler : null,
                    SponsoredDataApplication.currentActivity, true, mode, event
            ), json, new WebApiCalls.RequestOptions(prefs, false, false), true);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // hand the event back to the listener
            listener.onEvent(mode, event, EventEnums.Destination.Freeway);
        }
    }
}
