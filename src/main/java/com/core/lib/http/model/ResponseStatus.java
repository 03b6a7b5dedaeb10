package com.core.lib.http.model;

/** Outcome of a request run through {@code RequestQueue.submit}. */
public enum ResponseStatus {
    /** The server answered with a 2xx status and the body was parsed. */
    SUCCESS,
    /** The server answered with another status, or there was no network; see the error kind. */
    FAIL,
    /** The request failed with an exception (I/O or parsing). */
    ERROR
}
