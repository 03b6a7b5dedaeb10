package com.client.framework.http.method;

/** The HTTP methods a {@link com.client.framework.http.Request} can use. */
public enum HttpMethod {
    GET,
    POST
}
