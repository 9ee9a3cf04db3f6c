package com.brilefen.lafrpc;

import com.brilefen.network.VirtualDataChannel;
import com.brilefen.utils.Event;
import com.brilefen.utils.IoUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/**
 * A stream of data between the two ends of a call, passed as an argument or returned as a result.
 * The data goes over the raw socket when the call set one up, else over a virtual channel. Reads
 * and writes wait until Peer marks the stream ready.
 */
public class UseStream {
    public boolean preferRawSocket;

    private final Event<Boolean> ready = new Event<>();
    private VirtualDataChannel channel;
    private Socket rawSocket;

    public UseStream() {
    }

    public UseStream(boolean preferRawSocket) {
        this.preferRawSocket = preferRawSocket;
    }

    /**
     * role tells which end this is and whether the stream is an argument or a result.
     */
    public void init(Rpc rpc, int role, VirtualDataChannel channel, Socket rawSocket) {
        this.channel = channel;
        this.rawSocket = rawSocket;
    }

    public void setReady() {
        ready.set();
    }

    /**
     * False when the other end is gone.
     */
    public boolean write(byte[] data) throws InterruptedException {
        ready.take();
        if (rawSocket == null)
            return channel.sendPacket(data);
        try {
            IoUtils.sendall(rawSocket, data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The next data, or null once the stream is closed at either end.
     */
    public byte[] read() throws InterruptedException {
        ready.take();
        if (rawSocket == null)
            return channel.recvPacket();
        byte[] buffer = new byte[65536];
        int n;
        try {
            n = rawSocket.getInputStream().read(buffer);
        } catch (IOException e) {
            return null;
        }
        return n < 0 ? null : Arrays.copyOf(buffer, n);
    }

    public void close() throws InterruptedException {
        ready.take();
        channel.close();
        if (rawSocket != null) {
            try {
                rawSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
