package com.brilefen.lafrpc;

import com.brilefen.network.DataChannel;
import com.brilefen.utils.IoUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * One end of RPC: serves and connects over tcp:// and ssl:// addresses. Services registered here
 * are callable on every peer.
 */
public class Rpc extends RegisterServiceMixin implements PreparePeerCallback {
    private static final ThreadLocal<Peer> currentPeer = new ThreadLocal<>();

    private final List<Transport> transports = Arrays.asList(new TcpTransport(), new SslTransport());
    private final Serialization serialization = new MessagePackSerialization();
    private final Timer timer = new Timer("lafrpc-timeout", true);
    private HeaderCallback headerCallback;
    private double timeout = 30;

    /**
     * Returns null when no transport takes the address.
     */
    public Server startServer(String address) {
        Transport transport = findTransport(address);
        return transport == null ? null : transport.startServer(address, this);
    }

    public Peer connect(String address) throws RpcException, InterruptedException {
        Transport transport = findTransport(address);
        DataChannel channel = transport == null ? null : transport.connect(address);
        if (channel == null)
            throw new RpcDisconnectedException("can not connect to " + address);
        return addPeer(channel, address, address);
    }

    /**
     * A peer that arrives without a name is known by its address.
     */
    @Override
    public void preparePeer(DataChannel channel, String name, String address) {
        addPeer(channel, IoUtils.isEmpty(name) ? address : name, address);
    }

    private Peer addPeer(DataChannel channel, String name, String address) {
        Peer peer = new Peer(name, channel, this);
        peer.setAddress(address);
        return peer;
    }

    /**
     * Called by a peer as it closes. The Rpc keeps no list of its peers, so there is nothing to
     * release: each peer lives while its reader thread or its caller holds it.
     */
    void removePeer(Peer peer) {
    }

    private Transport findTransport(String address) {
        for (Transport transport : transports) {
            if (transport.canHandle(address))
                return transport;
        }
        return null;
    }

    /**
     * A raw connection to the peer's address, or null when none can be made.
     */
    public RawSocket makeRawSocket(String peerName) throws InterruptedException {
        Transport transport = findTransport(peerName);
        return transport == null ? null : transport.makeRawSocket(peerName);
    }

    /**
     * The raw connection that the peer made with this token. It may still be arriving, so this
     * waits for it up to five seconds.
     */
    public RawSocket getRawSocket(String peerName, byte[] token) {
        Transport transport = findTransport(peerName);
        if (transport == null)
            return null;
        for (int i = 0; i < 100; i++) {
            RawSocket rawSocket = transport.getRawSocket(token);
            if (rawSocket != null)
                return rawSocket;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /**
     * Peer passes no header; only the peer is kept.
     */
    static void setCurrentPeerAndHeader(Peer peer, Map<String, Object> header) {
        currentPeer.set(peer);
    }

    static void deleteCurrentPeerAndHeader() {
        currentPeer.remove();
    }

    /**
     * The peer whose call the running service method serves, on that method's thread.
     */
    public static Peer getCurrentPeer() {
        return currentPeer.get();
    }

    public HeaderCallback getHeaderCallback() {
        return headerCallback;
    }

    public void setHeaderCallback(HeaderCallback headerCallback) {
        this.headerCallback = headerCallback;
    }

    public Serialization getSerialization() {
        return serialization;
    }

    public Timer getTimer() {
        return timer;
    }

    /**
     * Seconds that a call waits for its response.
     */
    public double getTimeout() {
        return timeout;
    }

    public void setTimeout(double timeout) {
        this.timeout = timeout;
    }
}
