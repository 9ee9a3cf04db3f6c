package com.brilefen.lafrpc;

import com.brilefen.network.DataChannel;

/**
 * Called by a transport's server for each connection that arrives.
 */
public interface PreparePeerCallback {
    void preparePeer(DataChannel channel, String name, String address) throws RpcException, InterruptedException;
}
