/*
 * Sends HTTP requests through HttpURLConnection and keeps cookies between them in one
 * CookieManager. The get, post, delete, patch and put overloads each build a Request with a method
 * and an optional query, JSON, form data, form map or headers, then pass it with a URL string to
 * send. send(Request) runs internalSend once per hop and follows 3xx answers up to the request's
 * redirect limit, collecting earlier responses as history. internalSend checks the scheme, merges
 * the query, adds stored cookies and a User-Agent, writes any body, reads status, headers and
 * body, and stores Set-Cookie values. Checked I/O and URL failures are reported as an error object
 * on the returned Response rather than thrown, and the public cookie methods read and edit the
 * same store.
 */
package com.brilefen.http;

import com.brilefen.http.errors.ConnectionError;
import com.brilefen.http.errors.HttpError;
import com.brilefen.http.errors.InvalidMethod;
import com.brilefen.http.errors.InvalidScheme;
import com.brilefen.http.errors.InvalidURL;
import com.brilefen.http.errors.TooManyRedirects;
import org.json.JSONObject;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Url;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance shares its cookie store, default user agent and debug level among all requests it
 * sends, so a setting changed on it affects every later call.
 */
public class Session {

    public String getDefaultUserAgent() {
        return defaultUserAgent;
    }

    public void setDefaultUserAgent(String defaultUserAgent) {
        this.defaultUserAgent = defaultUserAgent;
    }

    /**
     * Read by makeHeaders on each send, so a change applies to later requests; it is public as
     * well as reachable through the getter and setter.
     */
    public String defaultUserAgent = "Mozilla/5.0 (X11; Linux x86_64; rv:52.0) Gecko/20100101 Firefox/52.0";
    /**
     * Above 0, header and status lines are logged and cookie-handling stack traces printed; above
     * 1, the byte count of each sent body is logged too; the starting value of 2 turns both on.
     */
    private int debugLevel = 2;
    /**
     * A null store makes CookieManager use its own in-memory store, so cookies last as long as
     * this Session; ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that
     * set them.
     */
    private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

    /**
     * Returns the live manager, so changes made through it affect what later requests send and
     * store.
     */
    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    public Response get(String url) {
        Request request = new Request();
        request.setMethod("GET");
        return send(url, request);
    }

    public Response get(String url, Map<String, String> query) {
        Request request = new Request();
        request.setMethod("GET");
        if (query != null)
            request.setQuery(query);
        return send(url, request);
    }

    public Response get(String url, Map<String, String> query, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("GET");
        request.addHeaders(headers);
        if (query != null)
            request.setQuery(query);
        return send(url, request);
    }

    public Response post(String url) {
        Request request = new Request();
        request.setMethod("POST");
        return send(url, request);
    }

    public Response post(String url, byte[] body) {
        Request request = new Request();
        request.setMethod("POST");
        request.setBody(body);
        return send(url, request);
    }

    /**
     * The JSON, FormData and form-map overloads differ only in which Request setter receives the
     * payload; how each is encoded is decided by Request.
     */
    public Response post(String url, JSONObject json) {
        Request request = new Request();
        request.setMethod("POST");
        if (json != null)
            request.setJson(json);
        return send(url, request);
    }

    public Response post(String url, JSONObject json, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("POST");
        request.addHeaders(headers);
        if (json != null)
            request.setJson(json);
        return send(url, request);
    }

    public Response post(String url, FormData data) {
        Request request = new Request();
        request.setMethod("POST");
        if (data != null)
            request.setFormData(data);
        return send(url, request);
    }

    public Response post(String url, FormData data, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("POST");
        request.addHeaders(headers);
        if (data != null)
            request.setFormData(data);
        return send(url, request);
    }

    public Response postForm(String url, Map<String, String> form) {
        Request request = new Request();
        request.setMethod("POST");
        if (form != null)
            request.setForm(form);
        return send(url, request);
    }

    /**
     * The *Headers variants set only the method and the given headers before sending.
     */
    public Response postHeaders(String url, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("POST");
        request.addHeaders(headers);
        return send(url, request);
    }

    public Response delete(String url) {
        Request request = new Request();
        request.setMethod("DELETE");
        return send(url, request);
    }

    public Response delete(String url, JSONObject json) {
        Request request = new Request();
        request.setMethod("DELETE");
        if (json != null)
            request.setJson(json);
        return send(url, request);
    }

    public Response delete(String url, JSONObject json, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("DELETE");
        request.addHeaders(headers);
        if (json != null)
            request.setJson(json);
        return send(url, request);
    }

    public Response delete(String url, FormData data) {
        Request request = new Request();
        request.setMethod("DELETE");
        if (data != null)
            request.setFormData(data);
        return send(url, request);
    }

    public Response delete(String url, FormData data, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("DELETE");
        request.addHeaders(headers);
        if (data != null)
            request.setFormData(data);
        return send(url, request);
    }

    public Response deleteForm(String url, Map<String, String> form) {
        Request request = new Request();
        request.setMethod("DELETE");
        if (form != null)
            request.setForm(form);
        return send(url, request);
    }

    public Response deleteHeaders(String url, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("DELETE");
        request.addHeaders(headers);
        return send(url, request);
    }

    public Response patch(String url) {
        Request request = new Request();
        request.setMethod("PATCH");
        return send(url, request);
    }

    public Response patch(String url, JSONObject json) {
        Request request = new Request();
        request.setMethod("PATCH");
        if (json != null)
            request.setJson(json);
        return send(url, request);
    }

    public Response patch(String url, JSONObject json, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PATCH");
        request.addHeaders(headers);
        if (json != null)
            request.setJson(json);
        return send(url, request);
    }

    public Response patch(String url, FormData data) {
        Request request = new Request();
        request.setMethod("PATCH");
        if (data != null)
            request.setFormData(data);
        return send(url, request);
    }

    public Response patch(String url, FormData data, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PATCH");
        request.addHeaders(headers);
        if (data != null)
            request.setFormData(data);
        return send(url, request);
    }

    public Response patchForm(String url, Map<String, String> form) {
        Request request = new Request();
        request.setMethod("PATCH");
        if (form != null)
            request.setForm(form);
        return send(url, request);
    }

    public Response patchHeaders(String url, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PATCH");
        request.addHeaders(headers);
        return send(url, request);
    }

    public Response put(String url) {
        Request request = new Request();
        request.setMethod("PUT");
        return send(url, request);
    }

    public Response put(String url, JSONObject json) {
        Request request = new Request();
        request.setMethod("PUT");
        if (json != null)
            request.setJson(json);
        return send(url, request);
    }

    public Response put(String url, JSONObject json, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PUT");
        request.addHeaders(headers);
        if (json != null)
            request.setJson(json);
        return send(url, request);
    }

    public Response put(String url, FormData data) {
        Request request = new Request();
        request.setMethod("PUT");
        if (data != null)
            request.setFormData(data);
        return send(url, request);
    }

    public Response put(String url, FormData data, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PUT");
        request.addHeaders(headers);
        if (data != null)
            request.setFormData(data);
        return send(url, request);
    }

    public Response putForm(String url, Map<String, String> form) {
        Request request = new Request();
        request.setMethod("PUT");
        if (form != null)
            request.setForm(form);
        return send(url, request);
    }

    public Response putHeaders(String url, Map<String, String> headers) {
        Request request = new Request();
        request.setMethod("PUT");
        request.addHeaders(headers);
        return send(url, request);
    }

    /**
     * A URL that Request cannot parse gives back a Response holding the Request and an InvalidURL
     * error with no status code set, so the string-based methods return a Response instead of
     * throwing.
     */
    private Response send(String url, Request request) {
        try {
            request.setUrl(url);
        } catch (MalformedURLException e) {
            Response response = new Response();
            response.setRequest(request);
            response.setError(new InvalidURL());
            return response;
        }
        return send(request);
    }

    /**
     * Redirects are followed only when the request's limit is above zero; with zero or less the
     * first 3xx response is returned as is, without history, and since internalSend marks only
     * codes below 200 or from 400 up as errors it carries no error.
     */
    public Response send(Request request) {
        Response response = internalSend(request);
        // Holds every response that was followed, oldest first; the final response is never added
        // to it.
        List<Response> history = new ArrayList<>();
        if (request.getMaxRedirects() > 0) {
            int i = 0;
            while (isRedirect(response.getStatusCode())) {
                // The limit is checked before each hop while i is still the number of hops already
                // taken. With maxRedirects 2, hops run at i = 0 and 1, so two redirects are
                // followed, and the third redirect response is the one returned with
                // TooManyRedirects.
                if (i >= request.getMaxRedirects()) {
                    response.setError(new TooManyRedirects());
                    return response;
                }
                // Only the method and resolved URL carry over; headers, body and query of the
                // original Request are not copied, while internalSend still adds cookies stored
                // for the new URL, including any the redirect response just set.
                Request newRequest = new Request();
                // only 307 and 308 keep the original method; other redirects fall back to GET
                if (response.getStatusCode() == 307 || response.getStatusCode() == 308) {
                    newRequest.setMethod(request.getMethod());
                } else {
                    newRequest.setMethod("GET");
                }
                // Location is resolved against the URL of the response that sent it. With no
                // Location header the same URL is requested again, so a 3xx without Location
                // repeats until the limit is reached.
                newRequest.setUrl(resolveUrl(response.getUrl(), response.header("Location")));
                // resolveUrl yields null for a Location that cannot be parsed, and the redirect
                // response itself is returned with InvalidURL.
                if (newRequest.getUrl() == null) {
                    response.setError(new InvalidURL());
                    return response;
                }

                Response newResponse = internalSend(newRequest);
                history.add(response);
                response = newResponse;

                i++;
            }
            // Reached only when the loop ends on a non-redirect code; the early returns above skip
            // it, so a TooManyRedirects or InvalidURL result has no history attached.
            response.setHistory(history);
        }
        return response;
    }

    /**
     * A possibly relative Location is resolved through the Url(base, spec) constructor; a value
     * IoUtils.isEmpty reports empty gives back the base itself, and an unparsable one gives null
     * for send to report.
     */
    private Url resolveUrl(Url url, String location) {
        if (IoUtils.isEmpty(location)) {
            return url;
        }
        try {
            return new Url(url, location);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Performs a single exchange without following redirects; every exit records the elapsed
     * milliseconds since entry, and once a connection exists the outer finally disconnects it
     * unless a response stream was handed out.
     */
    private Response internalSend(Request request) {
        long begin = System.currentTimeMillis();
        Response response = new Response();
        response.setRequest(request);
        Url url = request.getUrl();
        // Only http and https in any letter case pass; ftp, for example, returns InvalidScheme
        // before any connection is opened, with the response URL still unset.
        if (!"http".equalsIgnoreCase(url.getProtocol())
                && !"https".equalsIgnoreCase(url.getProtocol())) {
            response.setError(new InvalidScheme());
            response.setElapsed(System.currentTimeMillis() - begin);
            return response;
        }
        response.setUrl(request.getUrl());
        // mergeQuery's return value is not kept, so the query reaches the connection only through
        // its effect on url.
        if (!request.getQuery().isEmpty()) {
            try {
                url.mergeQuery(request.getQuery());
            } catch (MalformedURLException e) {
                response.setError(new InvalidURL());
                response.setElapsed(System.currentTimeMillis() - begin);
                return response;
            }
        }
        // Cookies must be merged before makeHeaders copies the request headers, or the Cookie
        // header would be missing from the list that is sent.
        mergeCookies(request, url);
        List<HttpHeader> headers = makeHeaders(request, url);

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            response.setError(new ConnectionError());
            response.setElapsed(System.currentTimeMillis() - begin);
            return response;
        }
        // Redirects are left to send so that each hop's headers and Set-Cookie values pass through
        // here and the limit in send applies.
        conn.setInstanceFollowRedirects(false);
        try {
            try {
                // A method name HttpURLConnection does not accept raises ProtocolException,
                // reported as InvalidMethod; the finally below still disconnects.
                conn.setRequestMethod(request.getMethod());
            } catch (ProtocolException e) {
                response.setError(new InvalidMethod());
                response.setElapsed(System.currentTimeMillis() - begin);
                return response;
            }
            // Headers must be set before connect; setRequestProperty replaces an earlier value of
            // the same name, so a repeated header name reaches the server only with its last
            // value.
            for (HttpHeader header : headers) {
                if (debugLevel > 0) {
                    System.out.println(String.format("sending http header: %s=%s", header.name,
                            loggableHeaderValue(header.name, header.value)));
                }
                conn.setRequestProperty(header.name, header.value);
            }
            if (request.getStream() != null) {
                conn.setDoOutput(true);
                // Fixed-length mode needs the byte count before connecting; for a
                // ByteArrayInputStream available() gives the unread bytes, e.g. 42 for an unread
                // 42-byte body, while other stream types are left to HttpURLConnection, which
                // buffers the body to set Content-Length.
                if (request.getStream() instanceof ByteArrayInputStream) {
                    conn.setFixedLengthStreamingMode(((ByteArrayInputStream) request.getStream()).available());
                }
            }

            try {
                conn.connect();
            } catch (IOException e) {
                response.setError(new ConnectionError());
                response.setElapsed(System.currentTimeMillis() - begin);
                return response;
            }

            // The request stream is consumed and closed here whether or not copying succeeds;
            // errors from closing are ignored, while a copy or flush failure becomes
            // ConnectionError.
            if (request.getStream() != null) {
                try {
                    OutputStream outputStream = conn.getOutputStream();
                    int c;
                    try {
                        c = IoUtils.copyStream(request.getStream(), outputStream);
                        outputStream.flush();
                    } finally {
                        try {
                            request.getStream().close();
                        } catch (IOException ignore) {
                        }
                        try {
                            outputStream.close();
                        } catch (IOException ignore) {
                        }
                    }
                    if (debugLevel > 1) {
                        System.out.println(String.format(Locale.getDefault(), "sending body: %d", c));
                    }
                } catch (IOException e) {
                    response.setError(new ConnectionError());
                    response.setElapsed(System.currentTimeMillis() - begin);
                    return response;
                }
            }

            try {
                // getResponseCode reads the status line, sending the request first if needed; an
                // unreadable response raises IOException and becomes ConnectionError.
                response.setStatusCode(conn.getResponseCode());
                response.setStatusText(conn.getResponseMessage());
                if (debugLevel > 0) {
                    System.out.println(String.format(Locale.getDefault(), "receive http response: %d, %s",
                            response.getStatusCode(), response.getStatusText()));
                }
            } catch (IOException e) {
                response.setError(new ConnectionError());
                response.setElapsed(System.currentTimeMillis() - begin);
                return response;
            }
            // In getHeaderFields the status line comes under a null key; names and values
            // IoUtils.isEmpty reports empty are skipped, and each remaining value is added on its
            // own so repeated headers such as Set-Cookie stay separate.
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (IoUtils.isEmpty(entry.getKey())) {
                    continue;
                }
                for (String value : entry.getValue()) {
                    if (IoUtils.isEmpty(value)) {
                        continue;
                    }
                    if (debugLevel > 0) {
                        System.out.println(String.format("receiving http header: %s=%s", entry.getKey(),
                                loggableHeaderValue(entry.getKey(), value)));
                    }
                    response.addHeader(entry.getKey(), value);
                }
            }
            // Runs before the body is read, so cookies from redirect and error responses are
            // stored too, even if reading the body later fails.
            storeCookies(request, response, url);

            InputStream inputStream;
            try {
                // getInputStream throws for 4xx and 5xx statuses, so the error body is read from
                // getErrorStream instead; that can be null when there is no body, leaving the
                // response with neither body nor stream.
                inputStream = conn.getInputStream();
            } catch (IOException ignored) {
                inputStream = conn.getErrorStream();
            }
            if (inputStream != null) {
                // When not streaming, the whole body is buffered in memory and the input stream
                // closed; a read failure returns ConnectionError with status and headers already
                // filled in.
                if (!request.isStreamResponse()) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    try {
                        try {
                            IoUtils.copyStream(inputStream, outputStream);
                        } catch (IOException e) {
                            response.setError(new ConnectionError());
                            response.setElapsed(System.currentTimeMillis() - begin);
                            return response;
                        }
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException ignore) {
                        }
                    }
                    response.setBody(outputStream.toByteArray());
                } else {
                    // Closing this stream is left to the caller.
                    response.setStream(inputStream);
                }
            }
            // 3xx codes are not errors here, which lets send tell redirects from failures; e.g.
            // 404 gets HttpError(404), while 302 gets none.
            if (response.getStatusCode() < 200 || response.getStatusCode() >= 400) {
                response.setError(new HttpError(response.getStatusCode()));
            }
            response.setElapsed(System.currentTimeMillis() - begin);
            return response;
        } finally {
            // a streamed response still needs the open connection once its stream is handed out
            if (response.getStream() == null) {
                conn.disconnect();
            }
        }
    }

    /**
     * User-Agent precedence is an explicit header on the request, then the request's own user
     * agent when IoUtils.isEmpty says it is not empty, then defaultUserAgent; the chosen value is
     * prepended, so it is placed ahead of the request's other headers.
     */
    private List<HttpHeader> makeHeaders(Request request, Url url) {
        HasHeaders headers = new HasHeaders();
        headers.setHeaders(request.getHeaders());
        if (!headers.hasHeader("User-Agent")) {
            if (IoUtils.isEmpty(request.getUserAgent())) {
                headers.prependHeader("User-Agent", defaultUserAgent);
            } else {
                headers.prependHeader("User-Agent", request.getUserAgent());
            }
        }
        return headers.getHeaders();
    }

    /**
     * Adds stored cookies matching url unless the caller already set a Cookie header, which then
     * wins. Because the header is added to the Request itself, sending the same Request again
     * finds it and reuses the cookies from the first send.
     */
    private void mergeCookies(Request request, Url url) {
        if (request.hasHeader("Cookie")) {
            return;
        }
        Map<String, List<String>> headers = new HashMap<>();
        URI uri;
        // If the URL has no URI form or the manager fails, the request goes out without stored
        // cookies; the stack trace prints only when debugLevel is above 0.
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            return;
        }
        try {
            // CookieManager.get returns a map from header name, normally Cookie, to one string per
            // matching cookie.
            headers = cookieManager.get(uri, headers);
        } catch (IOException e) {
            if (debugLevel > 0) {
                e.printStackTrace();
            }
            return;
        }
        if (!headers.isEmpty()) {
            // all cookies go out in one header, since the connection keeps only the last of a name
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    // Values are joined with a semicolon and space, so stored cookies a=1 and b=2
                    // become the single value a=1; b=2, and an empty list adds nothing.
                    request.addHeader(entry.getKey(), IoUtils.joinString("; ", entry.getValue()));
                }
            }
        }
    }

    /**
     * Each Set-Cookie value goes to the manager in its own single-entry map, so an IOException for
     * one value is caught and the rest are still stored; the request URL is the URI the current
     * policy checks them against.
     */
    private void storeCookies(Request request, Response response, Url url) {
        List<String> cookiesList = response.multiHeader("Set-Cookie");
        if (cookiesList.isEmpty()) {
            return;
        }
        URI uri;
        try {
            uri = request.getUrl().toURI();
        } catch (URISyntaxException e) {
            return;
        }
        for (String cookie : cookiesList) {
            Map<String, List<String>> cookies = new HashMap<>();
            List<String> value = new ArrayList<>(1);
            value.add(cookie);
            cookies.put("Set-Cookie", value);
            try {
                cookieManager.put(uri, cookies);
            } catch (IOException e) {
                if (debugLevel > 0) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies to cookies stored afterwards; cookies already in the store stay.
     */
    public void setCookiePolicy(CookiePolicy cookiePolicy) {
        cookieManager.setCookiePolicy(cookiePolicy);
    }

    /**
     * An unparsable URL yields an empty list rather than an exception; which stored cookies match
     * the URI is decided by the CookieStore.
     */
    public List<HttpCookie> cookies(String url) {
        try {
            return cookieManager.getCookieStore().get(new URI(url));
        } catch (URISyntaxException e) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Names are compared ignoring case, unlike updateCookie and removeCookie, which match exactly;
     * the first match in store order is returned, and null comes back for a null name, an
     * unparsable URL or no match.
     */
    public HttpCookie cookie(String url, String name) {
        if (name == null)
            return null;
        List<HttpCookie> cookies;
        try {
            cookies = cookieManager.getCookieStore().get(new URI(url));
        } catch (URISyntaxException e) {
            return null;
        }
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase(name)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Removes at most one stored cookie with exactly the same name for this URI, then adds
     * newCookie, filling an empty domain with the URI host and an empty path with a slash; for a
     * URL with host h and a cookie with neither set, the stored cookie gets domain h and path
     * slash. newCookie itself is modified, and false is returned only when the URL does not parse.
     */
    public boolean updateCookie(String url, HttpCookie newCookie) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        CookieStore cookieStore = cookieManager.getCookieStore();
        for (HttpCookie oldCookie : cookieStore.get(uri)) {
            if (oldCookie.getName().equals(newCookie.getName())) {
                cookieStore.remove(uri, oldCookie);
                break;
            }
        }
        if (IoUtils.isEmpty(newCookie.getDomain())) {
            newCookie.setDomain(uri.getHost());
        }
        if (IoUtils.isEmpty(newCookie.getPath())) {
            newCookie.setPath("/");
        }
        cookieStore.add(uri, newCookie);
        return true;
    }

    /**
     * Removes only the first stored cookie with exactly this name and reports whether one was
     * found; false also covers an unparsable URL.
     */
    public boolean removeCookie(String url, String name) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return false;
        }
        CookieStore cookieStore = cookieManager.getCookieStore();
        for (HttpCookie oldCookie : cookieStore.get(uri)) {
            if (oldCookie.getName().equals(name)) {
                cookieStore.remove(uri, oldCookie);
                return true;
            }
        }
        return false;
    }

    /**
     * Masks credentials and cookies in debug output; names match ignoring case, so a lower-case
     * authorization header is masked as well.
     */
    private static String loggableHeaderValue(String name, String value) {
        if ("Authorization".equalsIgnoreCase(name) || "Proxy-Authorization".equalsIgnoreCase(name)
                || "Cookie".equalsIgnoreCase(name) || "Set-Cookie".equalsIgnoreCase(name)) {
            return "***";
        }
        return value;
    }

    /**
     * 304 and 305 are not in the set, so they end the redirect loop and are returned as they are.
     */
    private boolean isRedirect(int statusCode) {
        switch (statusCode) {
            case 300:
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }
}
