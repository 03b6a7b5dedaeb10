package com.core.lib.net;

import com.core.framework.network.NetworkCallback;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.http.model.ResponseStatus;

/**
 * Result of one request. {@code statusCode} is the HTTP status, or 0 when no response arrived.
 * {@code body} is the parsed body (null when absent or not parsable); {@code error} is set only
 * when {@code status} is {@link ResponseStatus#FAIL}.
 */
public class WebResponse<T> {

    public ResponseStatus status;
    public int statusCode;
    public ApiResponse<T> body;
    public NetworkCallback.ApiError error;
}
