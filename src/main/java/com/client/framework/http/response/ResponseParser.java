package com.client.framework.http.response;

import com.client.framework.errors.RequestException;
import com.core.framework.network.model.ApiResponse;

import java.io.InputStream;

/** Turns a response body into a typed {@link ApiResponse}. */
public interface ResponseParser<T> {

    /**
     * @param body the whole response body (empty when the response had none)
     * @param statusCode the HTTP status of the response
     * @throws RequestException when the body cannot be parsed
     */
    ApiResponse<T> parse(InputStream body, int statusCode) throws RequestException;
}
