/*
 * Receives the shortener's reply. On success it takes the short URL from the response's id field,
 * caches it and reports it. On a missing body, a failure or an error it reports the original long
 * URL instead, so the listener hears back on each outcome.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;

import com.core.lib.util.Logger;
import com.core.framework.network.NetworkCallback.ApiError;
import com.core.framework.network.model.ApiResponse;

import org.json.JSONObject;

class UrlShortenerCallback extends BaseNetworkCallback<JSONObject> {
    final UrlShortener owner;
    final String messageId;
    final String cookie;
    final String channelPrettyName;
    final String longUrl;

    UrlShortenerCallback(UrlShortener owner, Handler handler, AlertHelper _errorHandler, Activity activity, boolean showRetryDialogOnError, String messageId, String cookie, String channelPrettyName, String longUrl) {
        super(handler, _errorHandler, activity, showRetryDialogOnError);
        this.owner = owner;
        this.messageId = messageId;
        this.cookie = cookie;
        this.channelPrettyName = channelPrettyName;
        this.longUrl = longUrl;
    }

    @Override
    protected void onSuccess(int code, ApiResponse<JSONObject> response) {
        super.onSuccess(code, response);
        Logger.log("UrlShortener", "response onSuccess:" + response);
        // A null response or a null body counts as no result, and the long URL is reported
        // instead.
        if (response != null && response.data != null) {
            String shortUrl = response.data.optString("id");
            owner.cacheUrl(messageId, cookie, shortUrl);
            owner.notifyListener(messageId, channelPrettyName, shortUrl);
        } else {
            owner.notifyListener(messageId, channelPrettyName, longUrl);
        }

    }

    @Override
    protected boolean onFail(int code, ApiError error, ApiResponse<JSONObject> response) {
        Logger.log("UrlShortener", "response onFail:" + response);
        // The long URL is reported in place of a short one, and the base class then decides the
        // return value.
        owner.notifyListener(messageId, channelPrettyName, longUrl);
        return super.onFail(code, error, response);
    }

    @Override
    protected boolean onError(int code, Exception e) {
        Logger.logException(e);
        owner.notifyListener(messageId, channelPrettyName, longUrl);
        return super.onError(code, e);
    }


}
