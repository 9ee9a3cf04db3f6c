/*
 * Wraps java.net.URL so callers can add query parameters. mergeQuery rebuilds the URL from
 * protocol, authority, path, merged query and fragment, then replaces the held URL. encodeQuery
 * uses form encoding, where a space becomes + and & becomes %26.
 */
package com.brilefen.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A java.net.URL whose query can be extended in place.
 */
public class Url {
    private URL url;

    public Url(String spec) throws MalformedURLException {
        url = new URL(spec);
    }

    /**
     * spec resolved against base, as a browser resolves a link.
     */
    public Url(Url base, String spec) throws MalformedURLException {
        url = new URL(base.url, spec);
    }

    public String getProtocol() {
        return url.getProtocol();
    }

    /**
     * Appends each entry, URL-encoded, to the query that the URL already has.
     */
    public void mergeQuery(Map<String, String> query) throws MalformedURLException {
        String merged = encodeQuery(query);
        if (!IoUtils.isEmpty(url.getQuery()))
            merged = url.getQuery() + "&" + merged;
        // Rebuilding from the authority keeps any user info and port, and the fragment is added
        // back after the query.
        String spec = url.getProtocol() + "://" + url.getAuthority() + url.getPath() + "?" + merged;
        if (url.getRef() != null)
            spec += "#" + url.getRef();
        url = new URL(spec);
    }

    /**
     * name=value pairs joined by '&', each part encoded as application/x-www-form-urlencoded.
     */
    public static String encodeQuery(Map<String, String> query) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (sb.length() > 0)
                    sb.append('&');
                // Keys and values are encoded separately, so an '=' or '&' inside them becomes %3D
                // or %26 and cannot split a pair.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch exists only to handle the
            // checked exception.
            throw new IllegalStateException("utf-8 encoding is not supported?", e);
        }
        return sb.toString();
    }

    public URLConnection openConnection() throws IOException {
        return url.openConnection();
    }

    public URI toURI() throws URISyntaxException {
        return url.toURI();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
