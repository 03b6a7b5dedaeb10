package com.core.framework.network.model;

/** A parsed response body together with the HTTP status code it came with. */
public class ApiResponse<T> {

    public final T data;
    public final int statusCode;

    public ApiResponse(T data, int statusCode) {
        this.data = data;
        this.statusCode = statusCode;
    }

    /** The body's own text form, so logging a response logs what the server sent. */
    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
