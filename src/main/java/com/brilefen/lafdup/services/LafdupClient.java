/*
 * Syncs clipboard text between peers over UDP port 7951, using one socket that receives on a serve
 * thread and sends from a broadcast thread. outgoing hashes the text with SHA-256, encrypts it
 * with AES-256-CFB when a password is set, packs it with MessagePack as port-number magic, version
 * 1, timestamp, hash and payload, and resends it every second to known peers, learned senders and
 * the broadcast address. serve reads each datagram, and handleRequest validates it, drops hashes
 * already seen, decrypts, checks the hash against the content, and emits the text through
 * incoming. start must come before outgoing, which refuses to send while there is no socket; stop
 * interrupts both threads and closes the socket.
 */
package com.brilefen.lafdup.services;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessageUnpacker;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class LafdupClient {
    private static final Logger logger = Logger.getLogger(LafdupClient.class.getName());

    /**
     * The port also serves as the magic number at the head of every packet.
     */
    public static final int DefaultPort = 7951;
    /**
     * The system property that names the broadcast address; 255.255.255.255 when unset.
     */
    public static final String BroadcastAddressProperty = "lafdup.broadcastAddress";

    public static class IncomingPacket {
        public Date timestamp;
        public String text;

        private IncomingPacket(Date timestamp, String text) {
            this.timestamp = timestamp;
            this.text = text;
        }
    }

    public final Signal<IncomingPacket> incoming = new Signal<>();
    /**
     * Emits true when the serve thread begins and false when a receive fails, as it does once stop
     * closes the socket.
     */
    public final Signal<Boolean> stateChanged = new Signal<>();

    // read by the broadcast thread while the serve thread and the settings change them
    private final List<InetAddress> knownPeers = new CopyOnWriteArrayList<>();
    /**
     * Sender addresses, with their source ports, learned from accepted packets; as a set, a sender
     * that is heard again is not added twice.
     */
    private final Set<InetSocketAddress> extraKnownPeers = new CopyOnWriteArraySet<>();
    /**
     * Taken only by the two setters; the threads read password, salt and the peer lists without
     * it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private Thread serveThread;
    private Thread broadcastThread;
    private DatagramSocket socket;
    private String password;
    private String salt;
    /**
     * Hashes of every text sent or accepted, checked by handleRequest to drop repeats; the list
     * grows by one entry per new text.
     */
    private List<byte[]> oldHashes = new CopyOnWriteArrayList<>();

    public void setPassword(String password, String salt) {
        lock.lock();
        try {
            this.password = password;
            this.salt = salt;
        } finally {
            lock.unlock();
        }
    }

    public boolean outgoing(Date timestamp, String text) {
        if (IoUtils.isEmpty(text)) return false;
        if (socket == null) return false;

        final byte[] content;
        try {
            content = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            logger.severe("can not encode text.");
            return false;
        }
        final byte[] hash = IoUtils.sha256Digest(content);
        if (IoUtils.isEmpty(hash)) {
            logger.severe("can not compute hash.");
            return false;
        }
        // Recorded before sending, so handleRequest drops any packet carrying this same hash,
        // including one echoed back to this socket.
        oldHashes.add(hash);

        // Only one text is broadcast at a time: a new text interrupts the thread still resending
        // the previous one.
        if (broadcastThread != null) {
            broadcastThread.interrupt();
        }

        broadcastThread = new Thread(() ->
                this.broadcast(content, hash, timestamp)
        );
        broadcastThread.start();
        return true;
    }

    private void broadcast(byte[] content, byte[] hash, Date timestamp) {
        String oldPassword = password;
        byte[] packetBytes = null;

        while (socket != null) {
            // The packet is built on the first pass and rebuilt whenever the password differs from
            // the one read when the thread began.
            if (IoUtils.isEmpty(packetBytes) || !IoUtils.equals(oldPassword, password)) {
                byte[] encrypted;
                // With no password the plain UTF-8 bytes are sent, which a receiver without a
                // password accepts as they are.
                if (IoUtils.isEmpty(password)) {
                    encrypted = content;
                } else {
                    encrypted = IoUtils.aes256cfbEncrypt(password, salt, content);
                }
                if (IoUtils.isEmpty(encrypted)) {
                    logger.severe("cipher is bad.");
                    return;
                }
                MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
                try {
                    // The field order here must match the reads in handleRequest: short 7951, byte
                    // 1, date, binary hash, then binary payload.
                    packer.packShort((short) DefaultPort);
                    packer.packByte((byte) 1);
                    IoUtils.packDate(packer, timestamp);
                    packer.packBinaryHeader(hash.length);
                    packer.writePayload(hash);
                    packer.packBinaryHeader(encrypted.length);
                    packer.writePayload(encrypted);
                } catch (IOException e) {
                    logger.severe("can not serialize packet.");
                    return;
                }
                packetBytes = packer.toByteArray();
                // Anything larger than the receiver's 65536-byte buffer is dropped instead of
                // sent.
                if (packetBytes.length > 65536) {
                    // drop it
                    logger.fine("packet is too large.");
                    return;
                }
            }
            // send to known peers.
            for (InetAddress address : knownPeers) {
                DatagramPacket packet = new DatagramPacket(packetBytes, packetBytes.length, address, DefaultPort);
                try {
                    socket.send(packet);
                } catch (IOException e) {
                    // Thread.interrupted clears the flag as it reads it; a send that fails after
                    // an interrupt ends the thread, and any other failure skips only this peer.
                    if (Thread.interrupted()) return;
                    logger.fine("can not send to" + address.toString());
                }
            }
            for (InetSocketAddress address : extraKnownPeers) {
                DatagramPacket packet = new DatagramPacket(packetBytes, packetBytes.length,
                        address.getAddress(), address.getPort());
                try {
                    socket.send(packet);
                } catch (IOException e) {
                    if (Thread.interrupted()) return;
                    logger.fine("can not send to" + address.toString());
                }
            }

            InetAddress address;
            try {
                // The target comes from the system property, falling back to the limited broadcast
                // address.
                address = InetAddress.getByName(System.getProperty(BroadcastAddressProperty, "255.255.255.255"));
            } catch (UnknownHostException e) {
                logger.severe("broadcast address is not supported.");
                continue;
            }
            DatagramPacket packet = new DatagramPacket(packetBytes, packetBytes.length, address, DefaultPort);
            try {
                socket.send(packet);
            } catch (IOException e) {
                if (Thread.interrupted()) return;
                logger.fine("can not send to broadcast address.");
            }
            try {
                // The packet is resent once per second; an interrupt during the sleep ends the
                // thread, and stop setting the socket to null ends the loop at its check.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public boolean start() {
        try {
            // Binds port 7951 on every interface; if the port cannot be bound, this returns false
            // and no serve thread is started.
            socket = new DatagramSocket(LafdupClient.DefaultPort);
        } catch (SocketException e) {
            logger.warning("can not start udp socket.");
            return false;
        }
        serveThread = new Thread(this::serve);
        serveThread.start();
        return true;
    }

    public void stop() {
        if (serveThread != null) {
            serveThread.interrupt();
            // Cleared so that the next start and outgoing create fresh threads.
            serveThread = null;
        }
        if (broadcastThread != null) {
            broadcastThread.interrupt();
            broadcastThread = null;
        }
        // closing the socket ends serve() and broadcast(), and frees the port for the next start()
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void serve() {
        // One buffer is reused for every receive; handleRequest runs synchronously, so each packet
        // is handled before the next receive overwrites it.
        byte[] buffer = new byte[65536];
        stateChanged.emit(true);
        while (socket != null) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // receive fails once stop closes the socket, which ends this thread after
                // reporting false.
                stateChanged.emit(false);
                return;
            }
            // Empty datagrams are skipped without parsing.
            if (packet.getLength() == 0) {
                // do nothing if length is not valid.
                continue;
            }
            handleRequest(packet.getData(), packet.getLength(), packet.getAddress(), packet.getPort());
        }
    }

    private void handleRequest(byte[] bytes, int length, InetAddress address, int port) {
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(bytes, 0, length);
        short magic;
        byte version;
        Date timestamp;
        byte[] hash;
        byte[] encrypted;
        try {
            magic = unpacker.unpackShort();
            version = unpacker.unpackByte();
            // Anything not starting with 7951 and version 1 is dropped, logged only at fine level.
            if (magic != DefaultPort || version != 1) {
                logger.fine("invalid packet.");
                return;
            }
        } catch (IOException | MessagePackException e) {
            logger.fine("invalid packet.");
            return;
        }
        try {
            timestamp = IoUtils.unpackDate(unpacker);
            int hashLength = unpacker.unpackBinaryHeader();
            // Each declared length is bounded by the datagram length before its payload is read,
            // and a short read is rejected the same way.
            if (hashLength > length) throw new IOException();
            hash = unpacker.readPayload(hashLength);
            if (hash.length != hashLength) throw new IOException();
            int encryptedLength = unpacker.unpackBinaryHeader();
            if (encryptedLength > length) throw new IOException();
            encrypted = unpacker.readPayload(encryptedLength);
            if (encrypted.length != encryptedLength) throw new IOException();
        } catch (IOException | MessagePackException e) {
            logger.fine("invalid payload");
            return;
        }
        if (IoUtils.isEmpty(hash) || IoUtils.isEmpty(encrypted) ||
                timestamp.getTime() < System.currentTimeMillis() - 3600 * 1000) {
            logger.warning("invalid packet with empty hash/encrypted");
            return;
        }
        // A peer resends its packet every second, so after the first copy each repeat matches a
        // stored hash and is dropped here.
        for (byte[] oldHash : oldHashes) {
            if (IoUtils.compare(oldHash, hash)) {
                return;
            }
        }
        // The hash is stored before decryption, so a packet that later fails the cipher or hash
        // check still blocks later packets with the same hash.
        oldHashes.add(hash);

        byte[] content;
        // Without a local password the payload is taken as plain text; if the sender encrypted it,
        // the hash check below fails.
        if (IoUtils.isEmpty(password)) {
            content = encrypted;
        } else {
            content = IoUtils.aes256cfbDecrypt(password, salt, encrypted);
            if (IoUtils.isEmpty(content)) {
                logger.severe("cipher is bad.");
                return;
            }
        }

        byte[] contentHash = IoUtils.sha256Digest(content);
        // This check also rejects packets encrypted under a different password, since the
        // decrypted bytes no longer match the hash.
        if (!IoUtils.compare(hash, contentHash)) {
            logger.fine("hash is mismatch. may be not my packet.");
            return; // hash mismatch. may be not my packet.
        }
        String text;
        try {
            text = new String(content, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logger.fine("can not decode payload.");
            return;
        }
        // Receiving a new text stops this device's own rebroadcast of its last outgoing text.
        if (broadcastThread != null) {
            broadcastThread.interrupt();
            broadcastThread = null;
        }
        InetSocketAddress peer = new InetSocketAddress(address, port);
        // The sender is remembered with its source port, so later broadcasts also go straight to
        // it.
        if (!extraKnownPeers.contains(peer)) {
            extraKnownPeers.add(peer);
        }
        // Emitted on the serve thread, so receivers that touch the UI must move to another thread,
        // as the monitor service does.
        incoming.emit(new IncomingPacket(timestamp, text));
    }

    public void setKnownPeers(List<InetAddress> addresses) {
        lock.lock();
        try {
            knownPeers.clear();
            // Replaces the contents in place; a broadcast loop already iterating the copy-on-write
            // list keeps the snapshot it started with.
            knownPeers.addAll(addresses);
        } finally {
            lock.unlock();
        }
    }

    public List<String> getAllBoundAddresses() {
        try {
            // If the local addresses cannot be read, an empty list is returned.
            return new ArrayList<>(IoUtils.getMyIPs());
        } catch (SocketException e) {
            return new ArrayList<>(0);
        }
    }

    public boolean hasPassword() {
        return !IoUtils.isEmpty(password);
    }
}
