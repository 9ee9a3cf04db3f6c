package com.brilefen.http.errors;

/**
 * A response whose status is below 200 or from 400 up.
 */
public class HttpError extends RequestError {
    private final int statusCode;

    public HttpError(int statusCode) {
        super();
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
