package com.brilefen.lafrpc;

import com.brilefen.network.DataChannel;

public interface Transport {
    boolean canHandle(String address);

    /**
     * Returns null, or a server that is not isSuccess(), when it cannot start.
     */
    Server startServer(String address, PreparePeerCallback callback);

    /**
     * Returns null when the connection cannot be made.
     */
    DataChannel connect(String address) throws InterruptedException;

    /**
     * A new connection to address, told apart from peer connections by its token.
     */
    RawSocket makeRawSocket(String address) throws InterruptedException;

    /**
     * Takes the raw connection that arrived with this token, or null.
     */
    RawSocket getRawSocket(byte[] token);

    String schema();
}
