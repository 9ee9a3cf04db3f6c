/*
 * Carries DataChannel frames over a socket. Each frame is written as a 4-byte big-endian length
 * followed by the frame bytes, and read back the same way. DataChannel puts the channel number
 * inside the frame and holds its send lock around sendFrame, so this class only handles framing
 * and closing.
 */
package com.brilefen.network;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A DataChannel over a socket (plain or SSL). Each frame goes out behind its length.
 */
public class TcpDataChannel extends DataChannel {
    private final Socket socket;

    public TcpDataChannel(Socket socket, int pole) {
        super(pole);
        this.socket = socket;
    }

    @Override
    protected void sendFrame(byte[] frame) throws IOException {
        OutputStream output = socket.getOutputStream();
        // Length and frame are built into one buffer; for example, a 6-byte frame goes out as 10
        // bytes: 00 00 00 06, then the frame.
        output.write(ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).array());
        output.flush();
    }

    @Override
    protected byte[] recvFrame() throws IOException {
        DataInputStream input = new DataInputStream(socket.getInputStream());
        int length;
        try {
            length = input.readInt();
        } catch (EOFException e) {
            // An end of stream before a length is a normal end of connection;
            // DataChannel.recvPacket closes on the null.
            return null;
        }
        if (length < 0)
            throw new IOException("invalid frame length: " + length);
        byte[] frame = new byte[length];
        // If the stream ends mid-frame, readFully throws EOFException, which recvPacket turns into
        // RpcDisconnectedException.
        input.readFully(frame);
        return frame;
    }

    @Override
    protected void closeConnection() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
