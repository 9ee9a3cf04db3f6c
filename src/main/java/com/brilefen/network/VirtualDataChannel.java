package com.brilefen.network;

import com.brilefen.utils.IoUtils;

import java.io.Closeable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A numbered channel inside a DataChannel. An empty packet marks its end.
 */
public class VirtualDataChannel implements Closeable {
    private static final byte[] End = new byte[0];

    private final DataChannel parent;
    private final int channelNumber;
    private final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private boolean closed;
    private boolean remoteClosed;

    VirtualDataChannel(DataChannel parent, int channelNumber) {
        this.parent = parent;
        this.channelNumber = channelNumber;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    /**
     * False when this channel is closed or the connection is gone. An empty packet sends nothing.
     */
    public boolean sendPacket(byte[] packet) {
        synchronized (this) {
            if (closed)
                return false;
        }
        return IoUtils.isEmpty(packet) || parent.sendPacket(channelNumber, packet);
    }

    /**
     * The next packet, or null once either end has closed the channel.
     */
    public byte[] recvPacket() throws InterruptedException {
        byte[] packet = packets.take();
        if (packet.length == 0) {
            packets.add(packet);
            return null;
        }
        return packet;
    }

    synchronized void receive(byte[] packet) {
        if (packet.length == 0)
            remoteClosed = true;
        packets.add(packet);
    }

    /**
     * Tells the other end, unless it closed first, and ends the reads at this end.
     */
    @Override
    public void close() {
        boolean tellRemote;
        synchronized (this) {
            if (closed)
                return;
            closed = true;
            tellRemote = !remoteClosed;
        }
        parent.removeChannel(channelNumber);
        if (tellRemote)
            parent.sendPacket(channelNumber, End);
        packets.add(End);
    }
}
