package com.brilefen.network;

import com.brilefen.lafrpc.RpcDisconnectedException;
import com.brilefen.lafrpc.RpcException;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One connection carrying packets on numbered channels. Channel 0 carries the packets of the
 * peer itself; the others are virtual channels. Each end numbers the channels it makes from its
 * pole (1, 2, 3... or -1, -2, -3...), so the two ends never pick the same number.
 */
public abstract class DataChannel implements Closeable {
    public static final int PositivePole = 1;
    public static final int NegativePole = -1;

    private final int pole;
    private int lastChannelNumber;
    private boolean closed;
    private final Map<Integer, VirtualDataChannel> channels = new HashMap<>();
    private final Object sendLock = new Object();

    protected DataChannel(int pole) {
        this.pole = pole;
    }

    /**
     * Writes one frame. Called by one thread at a time.
     */
    protected abstract void sendFrame(byte[] frame) throws IOException;

    /**
     * Reads one frame; null at the end of the connection.
     */
    protected abstract byte[] recvFrame() throws IOException;

    protected abstract void closeConnection();

    /**
     * Sends a packet on channel 0. False when the connection is gone.
     */
    public boolean sendPacket(byte[] packet) throws RpcException, InterruptedException {
        return sendPacket(0, packet);
    }

    boolean sendPacket(int channelNumber, byte[] packet) {
        byte[] frame = ByteBuffer.allocate(4 + packet.length).putInt(channelNumber).put(packet).array();
        synchronized (sendLock) {
            try {
                sendFrame(frame);
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }
    }

    /**
     * The next packet on channel 0, or null at the end of the connection. Packets of virtual
     * channels met on the way are handed to them.
     */
    public byte[] recvPacket() throws RpcException {
        while (true) {
            byte[] frame;
            try {
                frame = recvFrame();
            } catch (IOException e) {
                close();
                throw new RpcDisconnectedException(e.getMessage());
            }
            if (frame == null || frame.length < 4) {
                close();
                return null;
            }
            int channelNumber = ByteBuffer.wrap(frame).getInt();
            byte[] packet = Arrays.copyOfRange(frame, 4, frame.length);
            if (channelNumber == 0)
                return packet;
            VirtualDataChannel channel = findChannel(channelNumber);
            if (channel != null)
                channel.receive(packet);
        }
    }

    /**
     * A new virtual channel with a number of this end's pole.
     */
    public synchronized VirtualDataChannel makeChannel() throws RpcException {
        lastChannelNumber += pole;
        VirtualDataChannel channel = findChannel(lastChannelNumber);
        if (channel == null)
            throw new RpcDisconnectedException();
        return channel;
    }

    /**
     * The virtual channel that the other end made with this number. Its packets may arrive before
     * this is called; they wait in the channel.
     */
    public VirtualDataChannel getChannel(int channelNumber) throws RpcException {
        VirtualDataChannel channel = findChannel(channelNumber);
        if (channel == null)
            throw new RpcDisconnectedException();
        return channel;
    }

    private synchronized VirtualDataChannel findChannel(int channelNumber) {
        if (closed)
            return null;
        VirtualDataChannel channel = channels.get(channelNumber);
        if (channel == null) {
            channel = new VirtualDataChannel(this, channelNumber);
            channels.put(channelNumber, channel);
        }
        return channel;
    }

    synchronized void removeChannel(int channelNumber) {
        channels.remove(channelNumber);
    }

    /**
     * Closes the connection. Every virtual channel sees its end.
     */
    @Override
    public void close() {
        List<VirtualDataChannel> remaining;
        synchronized (this) {
            if (closed)
                return;
            closed = true;
            remaining = new ArrayList<>(channels.values());
            channels.clear();
        }
        closeConnection();
        for (VirtualDataChannel channel : remaining)
            channel.receive(new byte[0]);
    }
}
