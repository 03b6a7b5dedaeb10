package com.client.framework.errors;

/**
 * Unchecked failure raised while handling a request, for example by a
 * {@link com.client.framework.http.response.ResponseParser}. The request queue reports it as an
 * error outcome.
 */
public class RequestException extends RuntimeException {

    private final ErrorType errorType;

    public RequestException(ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
