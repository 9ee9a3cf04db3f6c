package com.brilefen.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of headers in which a name may repeat. Names are matched without regard to
 * case.
 */
public class HasHeaders {
    private final List<HttpHeader> headers = new ArrayList<>();

    public List<HttpHeader> getHeaders() {
        return headers;
    }

    /**
     * Replaces all headers with a copy of the given ones.
     */
    public void setHeaders(List<HttpHeader> headers) {
        this.headers.clear();
        this.headers.addAll(headers);
    }

    public void addHeader(String name, String value) {
        headers.add(new HttpHeader(name, value));
    }

    /**
     * A null map adds nothing.
     */
    public void addHeaders(Map<String, String> headers) {
        if (headers == null)
            return;
        for (Map.Entry<String, String> entry : headers.entrySet())
            addHeader(entry.getKey(), entry.getValue());
    }

    public void prependHeader(String name, String value) {
        headers.add(0, new HttpHeader(name, value));
    }

    public boolean hasHeader(String name) {
        return header(name) != null;
    }

    /**
     * The first value of that name, or null.
     */
    public String header(String name) {
        for (HttpHeader header : headers) {
            if (header.name.equalsIgnoreCase(name))
                return header.value;
        }
        return null;
    }

    /**
     * Every value of that name, in order; empty when there is none.
     */
    public List<String> multiHeader(String name) {
        List<String> values = new ArrayList<>();
        for (HttpHeader header : headers) {
            if (header.name.equalsIgnoreCase(name))
                values.add(header.value);
        }
        return values;
    }
}
