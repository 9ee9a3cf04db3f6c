/*
 * Tests Session against an in-process JDK HttpServer bound to a random loopback port, started
 * before each test and stopped after it. Its handlers echo the request back, chain redirects,
 * reply with a chosen status code, set cookies and return a 404. Each test can therefore check
 * exactly what Session sent and how it handled the reply. Errors are expected as values on the
 * Response, not as thrown exceptions.
 */
package com.brilefen.http;

import com.brilefen.http.errors.ConnectionError;
import com.brilefen.http.errors.HttpError;
import com.brilefen.http.errors.InvalidMethod;
import com.brilefen.http.errors.InvalidScheme;
import com.brilefen.http.errors.InvalidURL;
import com.brilefen.http.errors.TooManyRedirects;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SessionTest {
    private HttpServer server;
    private String base;
    /**
     * JUnit creates a new instance for each test, so every test gets its own Session and cookies
     * do not carry over.
     */
    private final Session session = new Session();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port, which is read back into base once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // echoes what it got: method, query, content type, X-Test, user agent, cookies, body
        server.createContext("/echo", exchange -> {
            // Fields are joined with '|' in a fixed order, and a missing header appears as the
            // text null, which the assertions match on.
            String echo = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                    + exchange.getRequestHeaders().getFirst("X-Test") + "|"
                    + exchange.getRequestHeaders().getFirst("User-Agent") + "|"
                    + exchange.getRequestHeaders().getFirst("Cookie") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Two values under one name let tests check multi-valued header lookup.
            exchange.getResponseHeaders().add("X-Multi", "a");
            exchange.getResponseHeaders().add("X-Multi", "b");
            reply(exchange, 200, echo);
        });
        // /redirect/N answers 302 to /redirect/N-1 until /redirect/0
        server.createContext("/redirect/", exchange -> {
            // N comes from the path, so /redirect/2 answers 302 twice before the 200 at
            // /redirect/0.
            int n = Integer.parseInt(exchange.getRequestURI().getPath().substring("/redirect/".length()));
            if (n > 0)
                exchange.getResponseHeaders().add("Location", "/redirect/" + (n - 1));
            reply(exchange, n > 0 ? 302 : 200, "hop " + n);
        });
        // /status/CODE answers CODE with Location: /echo
        server.createContext("/status/", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo");
            // The status comes from the path: /status/307 replies 307 with an empty body, pointing
            // at /echo.
            reply(exchange, Integer.parseInt(exchange.getRequestURI().getPath().substring("/status/".length())), "");
        });
        // /a/r1 -> /b/r2 -> r3 (relative); any other path answers with itself
        Map<String, String> locations = Map.of("/a/r1", "/b/r2", "/b/r2", "r3");
        // HttpServer routes each request to the context with the longest matching path prefix, so
        // this catch-all only gets paths the other contexts do not claim.
        server.createContext("/", exchange -> {
            String location = locations.get(exchange.getRequestURI().getPath());
            if (location != null)
                exchange.getResponseHeaders().add("Location", location);
            // The body is the path that was served, which shows where a redirect chain ended.
            reply(exchange, location != null ? 302 : 200, exchange.getRequestURI().getPath());
        });
        server.createContext("/login", exchange -> {
            // Both cookies use Path=/, so they are sent to every path, /echo included.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "lang=en; Path=/");
            reply(exchange, 200, "welcome");
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "nothing here"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The body's byte count is the content length; an empty body gives 0, which HttpServer
        // treats as a chunked reply with no data.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange completes the response, so the client is not left waiting.
        exchange.close();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    private static String body(Response response) {
        // Decodes as UTF-8 to match what reply() encodes.
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    public void getSendsQueryAndHeaders() throws Exception {
        Map<String, String> query = new HashMap<>();
        // The space and the & check encoding: the space arrives as + and the & as %26.
        query.put("q", "a b&c");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Test", "yes");
        Response response = session.get(base + "/echo?x=1", query, headers);
        assertNull(response.getError());
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getStatusText());
        // Expected echo: method GET, the merged query, no content type, X-Test yes, the default
        // agent, no cookie and an empty body.
        assertEquals("GET|x=1&q=a+b%26c|null|yes|" + session.getDefaultUserAgent() + "|null|", body(response));
        // The header name is matched regardless of case, and both values must come back.
        assertEquals(2, response.multiHeader("X-MULTI").size());
        assertTrue(response.multiHeader("X-MULTI").containsAll(Arrays.asList("a", "b")));
        // header() gives the first of several values.
        assertEquals(response.multiHeader("X-MULTI").get(0), response.header("x-multi"));
        // getUrl reports the final URL, with the new query after the existing x=1.
        assertEquals(base + "/echo?x=1&q=a+b%26c", response.getUrl().toString());

        // a request's own user agent comes before the default
        Request request = new Request();
        request.setUrl(base + "/echo");
        request.setUserAgent("lafdup-test");
        assertTrue(body(session.send(request)).contains("|lafdup-test|"));
    }

    @Test
    public void bodiesOfEachFormAreSent() {
        // The pattern skips the query and headers and checks only the method and the raw body.
        assertTrue(body(session.post(base + "/echo", "raw".getBytes(StandardCharsets.UTF_8))).matches("POST\\|.*\\|raw"));
        JSONObject json = new JSONObject();
        json.put("k", 1);
        // A JSONObject is sent as its JSON text under application/json.
        assertTrue(body(session.put(base + "/echo", json)).matches("PUT\\|null\\|application/json\\|.*\\|\\{\"k\":1}"));
        Map<String, String> form = new HashMap<>();
        form.put("a", "1 2");
        // The form map is URL-encoded, so "1 2" arrives as a=1+2.
        assertTrue(body(session.deleteForm(base + "/echo", form))
                .matches("DELETE\\|null\\|application/x-www-form-urlencoded\\|.*\\|a=1\\+2"));
        FormData data = new FormData();
        data.addField("name", "value");
        data.addFile("file", "a.txt", "text/plain", "content".getBytes(StandardCharsets.UTF_8));
        String multipart = body(session.post(base + "/echo", data));
        // Passing multipart as the message shows the body when the match fails; (?s) lets .* cross
        // the CRLFs between parts.
        assertTrue(multipart, multipart.matches("(?s)POST\\|null\\|multipart/form-data; boundary=.*"
                + "name=\"name\"\r\n\r\nvalue\r\n.*filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\ncontent\r\n.*--\r\n"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Test", "only");
        // With only headers and no body, the echoed content type is null.
        assertTrue(body(session.postHeaders(base + "/echo", headers)).startsWith("POST|null|null|only|"));
        // the JDK's HttpURLConnection refuses PATCH; Session carries that as InvalidMethod
        Response patch = session.patch(base + "/echo", json);
        assertTrue(patch.getError() instanceof InvalidMethod);
    }

    @Test
    public void redirectsAreFollowedUpToTheLimit() throws Exception {
        Response response = session.get(base + "/redirect/2");
        assertNull(response.getError());
        assertEquals("hop 0", body(response));
        // History holds the redirect responses in arrival order and leaves out the final one.
        assertEquals(2, response.getHistory().size());
        assertEquals("hop 2", body(response.getHistory().get(0)));
        assertEquals("hop 1", body(response.getHistory().get(1)));

        Request request = new Request();
        request.setMaxRedirects(2);
        request.setUrl(base + "/redirect/2");
        // A chain exactly as long as the limit still succeeds.
        assertNull(session.send(request).getError());
        // a limit of N follows exactly N hops of a longer chain
        request.setUrl(base + "/redirect/5");
        Response limited = session.send(request);
        // From /redirect/5 two hops are followed, 5 to 4 and 4 to 3, and the 302 from /redirect/3
        // comes back with the error.
        assertTrue(limited.getError() instanceof TooManyRedirects);
        assertEquals(302, limited.getStatusCode());
        assertEquals("hop 3", body(limited));

        // 307 and 308 keep the method, 303 goes on with GET
        assertTrue(body(session.post(base + "/status/303")).startsWith("GET|"));
        // Each /status/ reply points at /echo, and the echo begins with the method the follow-up
        // request used.
        assertTrue(body(session.post(base + "/status/307")).startsWith("POST|"));
        assertTrue(body(session.post(base + "/status/308")).startsWith("POST|"));

        // each Location is resolved against the URL of the response that sent it
        Response relative = session.get(base + "/a/r1");
        // /b/r2 sends the relative r3, which resolves against /b/r2 to /b/r3, not against /a/r1.
        assertEquals("/b/r3", body(relative));
        assertEquals(base + "/b/r3", relative.getUrl().toString());
    }

    @Test
    public void cookiesAreKeptAndManaged() {
        session.get(base + "/login");
        // all the URL's stored cookies go out together in one Cookie header
        assertTrue(body(session.get(base + "/echo")).matches(".*\\|(sid=abc; lang=en|lang=en; sid=abc)\\|"));
        // Looking a cookie up by name ignores case, so SID finds sid.
        assertEquals("abc", session.cookie(base, "SID").getValue());

        HttpCookie cookie = new HttpCookie("sid", "xyz");
        // Version 0 makes it a Netscape-style cookie, like the ones the server set.
        cookie.setVersion(0);
        assertTrue(session.updateCookie(base, cookie));
        // The update replaces sid instead of adding a third cookie.
        assertEquals(2, session.cookies(base).size());
        // The updated sid now comes after lang, an order this assertion relies on.
        assertTrue(body(session.get(base + "/echo")).endsWith("|lang=en; sid=xyz|"));

        assertTrue(session.removeCookie(base, "sid"));
        assertTrue(session.removeCookie(base, "lang"));
        assertTrue(session.cookies(base).isEmpty());
        // With no cookies left, no Cookie header is sent, and the echo shows null.
        assertTrue(body(session.get(base + "/echo")).endsWith("|null|"));
    }

    @Test
    public void errorsAreCarriedOnTheResponse() throws IOException {
        assertTrue(session.get("not a url").getError() instanceof InvalidURL);
        assertTrue(session.get("ftp://127.0.0.1/file").getError() instanceof InvalidScheme);
        int freePort;
        // Binding port 0 and then closing the socket leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        assertTrue(session.get("http://127.0.0.1:" + freePort + "/").getError() instanceof ConnectionError);

        Response missing = session.get(base + "/missing");
        // A 404 becomes an HttpError that carries the status, yet the body is still read.
        assertEquals(404, ((HttpError) missing.getError()).getStatusCode());
        assertEquals("nothing here", body(missing));
    }

    @Test
    public void streamedResponseKeepsTheLiveStream() throws Exception {
        Request request = new Request();
        request.setUrl(base + "/redirect/0");
        // With streaming on, getBody stays null, and the caller reads and closes the live stream.
        request.setStreamResponse(true);
        Response response = session.send(request);
        assertNull(response.getBody());
        try (InputStream stream = response.getStream()) {
            assertArrayEquals("hop 0".getBytes(StandardCharsets.UTF_8), stream.readAllBytes());
        }
    }
}
