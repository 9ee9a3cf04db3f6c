package com.brilefen.lafrpc;

import java.net.Socket;

/**
 * A connection for stream data alone, known at both ends by its token.
 */
public class RawSocket {
    private final Socket stream;
    private final byte[] connectionId;

    public RawSocket(Socket stream, byte[] connectionId) {
        this.stream = stream;
        this.connectionId = connectionId;
    }

    public Socket getStream() {
        return stream;
    }

    public byte[] getConnectionId() {
        return connectionId;
    }
}
