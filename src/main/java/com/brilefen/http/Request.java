/*
 * Carries the method (GET unless set), URL, query map, headers and body for Session, along with a
 * user agent, a redirect limit of 30 and a flag for streaming the response. The JSON, form and
 * FormData setters all turn their input into bytes and pass them through one private helper.
 */
package com.brilefen.http;

import com.brilefen.utils.Url;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What Session sends. A body is kept as the stream that is written out; each body setter adds its
 * Content-Type unless the request already has one.
 */
public class Request extends HasHeaders {
    private String method = "GET";
    private Url url;
    private Map<String, String> query = new HashMap<>();
    private InputStream stream;
    private String userAgent;
    private int maxRedirects = 30;
    private boolean streamResponse;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Url getUrl() {
        return url;
    }

    public void setUrl(Url url) {
        this.url = url;
    }

    /**
     * The Url constructor throws MalformedURLException before the assignment, so an unparsable
     * string leaves the old URL in place.
     */
    public void setUrl(String url) throws MalformedURLException {
        this.url = new Url(url);
    }

    public Map<String, String> getQuery() {
        return query;
    }

    public void setQuery(Map<String, String> query) {
        this.query = query;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setBody(byte[] body) {
        // A null body clears the stream; the array is wrapped rather than copied, so later changes
        // to it show in what is read.
        stream = body == null ? null : new ByteArrayInputStream(body);
    }

    public void setJson(JSONObject json) {
        setBody(json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    public void setForm(Map<String, String> form) {
        // The map is encoded by Url.encodeQuery and sent as its UTF-8 bytes.
        setBody(Url.encodeQuery(form).getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
    }

    public void setFormData(FormData data) {
        setBody(data.toByteArray(), data.getContentType());
    }

    /**
     * The body is replaced on every call, but Content-Type is added only once, so setJson after
     * setForm keeps the form's type.
     */
    private void setBody(byte[] body, String contentType) {
        setBody(body);
        if (!hasHeader("Content-Type"))
            addHeader("Content-Type", contentType);
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    public void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    public boolean isStreamResponse() {
        return streamResponse;
    }

    public void setStreamResponse(boolean streamResponse) {
        this.streamResponse = streamResponse;
    }
}
