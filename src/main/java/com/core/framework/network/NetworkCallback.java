package com.core.framework.network;

import android.os.Handler;

import com.client.framework.http.ResponseListener;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.net.WebResponse;
import com.core.lib.util.Logger;

/**
 * Listener that splits a request's progress into callbacks: {@link #onStart()}, then
 * {@link #onResponseCode(int)}, then one of {@link #onSuccess} (2xx), {@link #onFail} (another
 * HTTP status, or no network) or {@link #onError} (I/O or parse failure), then
 * {@link #onComplete()}. The callbacks run on the given handler's thread, or on the request's
 * worker thread when the handler is null. Nothing is delivered while {@link #isActive()} is
 * false.
 */
public abstract class NetworkCallback<T> implements ResponseListener<T> {

    /** Why a request failed without an exception. */
    public enum ApiError {
        /** No network connection; nothing was sent. */
        NO_NETWORK,
        /** The server answered with a status outside 2xx. */
        HTTP_ERROR
    }

    private static final String TAG = "NetworkCallback";

    private final Handler handler;

    protected NetworkCallback(Handler handler) {
        this.handler = handler;
    }

    /** Whether callbacks should still be delivered, checked on the delivering thread. */
    protected boolean isActive() {
        return true;
    }

    protected void onStart() {
    }

    /** The HTTP status of the response; 0 when none arrived. */
    protected void onResponseCode(int responseCode) {
    }

    /** The server answered with a 2xx status; response holds the parsed body. */
    protected abstract void onSuccess(int responseCode, ApiResponse<T> response);

    /**
     * The server answered with another status (error HTTP_ERROR; response holds the parsed body,
     * or null data when there was none or it was not parsable), or there was no network (error
     * NO_NETWORK, response null).
     *
     * @return true when the failure was handled
     */
    protected abstract boolean onFail(int responseCode, ApiError error, ApiResponse<T> response);

    /**
     * The request failed with an exception: I/O, or a body that could not be parsed.
     *
     * @return true when the failure was handled
     */
    protected abstract boolean onError(int responseCode, Exception e);

    protected void onComplete() {
    }

    @Override
    public final void onRequestStart() {
        deliver(new Runnable() {
            @Override
            public void run() {
                if (isActive()) {
                    onStart();
                }
            }
        });
    }

    @Override
    public final void onRequestComplete(final WebResponse<T> response, final Exception failure) {
        deliver(new Runnable() {
            @Override
            public void run() {
                if (!isActive()) {
                    return;
                }
                onResponseCode(response.statusCode);
                boolean handled;
                switch (response.status) {
                    case SUCCESS:
                        onSuccess(response.statusCode, response.body);
                        handled = true;
                        break;
                    case FAIL:
                        handled = onFail(response.statusCode, response.error, response.body);
                        break;
                    default:
                        handled = onError(response.statusCode, failure);
                        break;
                }
                if (!handled) {
                    Logger.debug(TAG, "unhandled " + response.status + " (" + response.statusCode + ")");
                }
                onComplete();
            }
        });
    }

    private void deliver(Runnable callback) {
        if (handler == null) {
            callback.run();
        } else {
            handler.post(callback);
        }
    }
}
