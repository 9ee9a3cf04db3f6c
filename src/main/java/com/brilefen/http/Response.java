/*
 * Collects the result of one request through its setters: final URL, status code and text,
 * headers, body bytes or a live stream, any error, elapsed time and the redirect responses that
 * came before. The Request that produced it is kept alongside.
 */
package com.brilefen.http;

import com.brilefen.http.errors.RequestError;
import com.brilefen.utils.Url;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What Session returns. A failed request carries its error here instead of throwing it.
 */
public class Response extends HasHeaders {
    private Request request;
    private Url url;
    /**
     * Stays 0 until a status is set; HttpGet reads 0 as a failed request.
     */
    private int statusCode;
    private String statusText;
    /**
     * May be null, so callers check before decoding it.
     */
    private byte[] body;
    private InputStream stream;
    /**
     * Stored here instead of being thrown; its subclass names the kind of failure.
     */
    private RequestError error;
    private long elapsed;
    /**
     * Starts empty. setHistory stores the given list itself rather than a copy, and a null
     * argument makes it null.
     */
    private List<Response> history = new ArrayList<>();

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public Url getUrl() {
        return url;
    }

    public void setUrl(Url url) {
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * The live body of a streamed response; null otherwise.
     */
    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public RequestError getError() {
        return error;
    }

    public void setError(RequestError error) {
        this.error = error;
    }

    /**
     * Milliseconds that the request took.
     */
    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * The redirect responses that led here, oldest first.
     */
    public List<Response> getHistory() {
        return history;
    }

    public void setHistory(List<Response> history) {
        this.history = history;
    }
}
