/*
 * Tests lafrpc by running both ends in one JVM. serverRpc exposes a Calculator under the service
 * name "calc", and clientRpc connects to it on a free loopback port over tcp or ssl. Each call
 * names "service.method" and checks the converted result or the exception type that reaches the
 * caller. UseStream values go in both directions: a background thread writes words and closes the
 * stream, and the reading side collects packets until read returns null. stop closes the peer and
 * then the server after each test.
 */
package com.brilefen.lafrpc;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RpcTest {
    public static class Calculator {
        @Exported
        public long add(long a, long b) {
            return a + b;
        }

        @Exported
        public Object echo(Object value) {
            return value;
        }

        public long hidden() {
            return 1;
        }

        @Exported
        public void fail() {
            throw new IllegalStateException("broken");
        }

        @Exported
        public void sleep(long millis) throws InterruptedException {
            Thread.sleep(millis);
        }

        @Exported
        public void quit() {
            // getCurrentPeer gives the peer of the call being served; closing it ends the
            // connection before any reply, which the caller sees as RpcDisconnectedException.
            Rpc.getCurrentPeer().close();
        }

        @Exported
        public String upload(UseStream stream) throws InterruptedException {
            // The stream is read to its end on the serving side before the result string is
            // returned.
            return readAll(stream);
        }

        /**
         * The result prefers a raw socket, but none can be made back to the caller.
         */
        @Exported
        public UseStream download(String text) {
            UseStream stream = new UseStream(true);
            writeInBackground(stream, text);
            return stream;
        }
    }

    private final Rpc serverRpc = new Rpc();
    private final Rpc clientRpc = new Rpc();
    private Server server;
    private Peer peer;

    private Peer start(String scheme) throws Exception {
        int port;
        // A free port is found by binding port 0 and closing the socket again before the server
        // takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The service is registered before the server starts, so the first call can find it.
        serverRpc.registerService("calc", new Calculator());
        server = serverRpc.startServer(scheme + "://127.0.0.1:" + port);
        peer = clientRpc.connect(scheme + "://127.0.0.1:" + port);
        return peer;
    }

    @After
    public void stop() {
        if (peer != null)
            peer.close();
        if (server != null)
            server.close();
    }

    private static String readAll(UseStream stream) throws InterruptedException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] packet;
        // read returns null once the writer has closed the stream; the packets are joined and
        // decoded as UTF-8.
        while ((packet = stream.read()) != null)
            data.write(packet, 0, packet.length);
        return new String(data.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void writeInBackground(UseStream stream, String text) {
        new Thread(() -> {
            try {
                // Each word is written with a trailing space, so "one two" arrives as "one two ";
                // close makes the reader's read return null.
                for (String part : text.split(" "))
                    stream.write((part + " ").getBytes(StandardCharsets.UTF_8));
                stream.close();
            } catch (InterruptedException ignored) {
            }
        }).start();
    }

    @Test
    public void callOverTcp() throws Exception {
        start("tcp");
        // The ints 2 and 3 come back as 5L, since numbers return as Long.
        assertEquals(5L, peer.call("calc.add", 2, 3));
        assertEquals("text", peer.call("calc.echo", "text"));
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) peer.call("calc.echo", new byte[] { 1, 2 }));
        // The element 1 comes back as 1L, while strings and null keep their values.
        assertEquals(Arrays.asList(1L, "a", null), peer.call("calc.echo", Arrays.asList(1, "a", null)));
        Map<String, Object> map = new HashMap<>();
        map.put("k", 1.5);
        assertEquals(map, peer.call("calc.echo", map));
        assertNull(peer.call("calc.echo", (Object) null));

        // a connection that ends before its two header bytes is closed by the server
        try (Socket socket = new Socket("127.0.0.1", URI.create(peer.getAddress()).getPort())) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write('N');
            socket.shutdownOutput();
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    public void remoteErrorsReachTheCaller() throws Exception {
        start("tcp");
        // An unknown service, an unknown method, an unexported method, a method that throws and a
        // name without a dot each raise RpcRemoteException.
        for (String method : Arrays.asList("nothing.add", "calc.nothing", "calc.hidden", "calc.fail", "add")) {
            try {
                peer.call(method);
                fail(method + " did not fail");
            } catch (RpcRemoteException expected) {
            }
        }
        // the peer is still usable after remote errors
        assertEquals(3L, peer.call("calc.add", 1, 2));
    }

    @Test
    public void disconnectsAndTimeoutsEndTheCall() throws Exception {
        start("tcp");
        // The timeout is in seconds: the 3000 ms sleep outlasts 0.5 s, so the call ends with
        // InterruptedException well under 2000 ms.
        clientRpc.setTimeout(0.5);
        long begin = System.currentTimeMillis();
        try {
            peer.call("calc.sleep", 3000);
            fail("no timeout");
        } catch (InterruptedException expected) {
            assertTrue(System.currentTimeMillis() - begin < 2000);
        }
        // A timed-out call leaves the connection usable.
        assertEquals(3L, peer.call("calc.add", 1, 2));

        clientRpc.setTimeout(10);
        try {
            peer.call("calc.quit");
            fail("the other end went away, but the call returned");
        } catch (RpcDisconnectedException expected) {
        }
        // After the other end closes, the peer reports it is not ok and refuses further calls.
        assertFalse(peer.isOk());
        try {
            peer.call("calc.add", 1, 2);
            fail("a closed peer took a call");
        } catch (RpcDisconnectedException expected) {
        }
    }

    @Test
    public void streamsOverVirtualChannels() throws Exception {
        start("tcp");
        // The default UseStream carries its data over a virtual channel of the existing
        // connection.
        UseStream upload = new UseStream();
        writeInBackground(upload, "one two three");
        assertEquals("one two three ", peer.call("calc.upload", upload));

        UseStream download = (UseStream) peer.call("calc.download", "four five");
        assertEquals("four five ", readAll(download));
    }

    @Test
    public void streamArgumentOverRawSocket() throws Exception {
        start("tcp");
        // UseStream(true) prefers a raw socket for the data.
        UseStream upload = new UseStream(true);
        writeInBackground(upload, "raw bytes here");
        assertEquals("raw bytes here ", peer.call("calc.upload", upload));
        try {
            // A call with two stream arguments fails on the caller with RpcInternalException.
            peer.call("calc.upload", upload, new UseStream());
            fail("two streams in one call");
        } catch (RpcInternalException expected) {
        }
    }

    @Test
    public void headersAreCheckedByTheServingEnd() throws Exception {
        // One-element array so the callback below sees the change made later in the test.
        final String[] token = { "secret" };
        // The client attaches a token header to every call it makes; its auth accepts everything.
        clientRpc.setHeaderCallback(new HeaderCallback() {
            @Override
            public Map<String, Object> make(String method) {
                return Collections.singletonMap("token", token[0]);
            }

            @Override
            public boolean auth(String method, Map<String, Object> headers) {
                return true;
            }
        });
        final List<String> authed = Collections.synchronizedList(new ArrayList<>());
        serverRpc.setHeaderCallback(new HeaderCallback() {
            @Override
            public Map<String, Object> make(String method) {
                // The server attaches no headers.
                return null;
            }

            @Override
            public boolean auth(String method, Map<String, Object> headers) {
                // auth runs for each incoming call with its method name; after one call only
                // "calc.add" was seen.
                authed.add(method);
                return "secret".equals(headers.get("token"));
            }
        });
        start("tcp");
        assertEquals(3L, peer.call("calc.add", 1, 2));
        assertEquals(Collections.singletonList("calc.add"), authed);

        // With a wrong token the server refuses the call and sends no answer, so the caller waits
        // out the 0.5 s timeout.
        token[0] = "wrong";
        clientRpc.setTimeout(0.5);
        try {
            peer.call("calc.add", 1, 2);
            fail("a refused call got an answer");
        } catch (InterruptedException expected) {
        }
    }

    @Test
    public void callOverSsl() throws Exception {
        start("ssl");
        assertEquals(5L, peer.call("calc.add", 2, 3));
        UseStream upload = new UseStream(true);
        writeInBackground(upload, "over tls");
        assertEquals("over tls ", peer.call("calc.upload", upload));

        // a server that presents another key than lafrpc.p12's is not trusted
        KeyStore keyStore = KeyStore.getInstance("pkcs12");
        // other.p12 opened with "lafrpc" as its password; the context gets no trust managers
        // because it only has to present its key.
        keyStore.load(RpcTest.class.getResourceAsStream("other.p12"), "lafrpc".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "lafrpc".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keys.getKeyManagers(), null, null);
        try (ServerSocket other = context.getServerSocketFactory().createServerSocket(0)) {
            new Thread(() -> {
                // Accepts one connection and reads from it, so the client's handshake gets an
                // answer.
                try (Socket socket = other.accept()) {
                    socket.getInputStream().read();
                } catch (IOException ignored) {
                }
            }).start();
            try {
                // The handshake against a key the client does not trust fails, and connect reports
                // it as RpcDisconnectedException.
                clientRpc.connect("ssl://127.0.0.1:" + other.getLocalPort());
                fail("a server with another key was trusted");
            } catch (RpcDisconnectedException expected) {
            }
        }
    }
}
