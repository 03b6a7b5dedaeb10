package com.client.framework.http;

import com.core.lib.net.WebResponse;

/**
 * Receives the progress of a request run by {@link RequestQueue}. Both methods are called on the
 * thread that runs the request; an implementation moves them elsewhere if it needs to.
 */
public interface ResponseListener<T> {

    /** The request is about to be sent. */
    void onRequestStart();

    /**
     * The request is finished.
     *
     * @param response its outcome, never null
     * @param failure the I/O or parse failure when {@code response.status} is ERROR, else null
     */
    void onRequestComplete(WebResponse<T> response, Exception failure);
}
