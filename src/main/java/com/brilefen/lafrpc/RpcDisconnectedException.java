/*
 * An RpcException that Rpc.connect throws when no connection can be made.
 */
package com.brilefen.lafrpc;

public class RpcDisconnectedException extends RpcException {
    public RpcDisconnectedException() {
        super();
    }

    public RpcDisconnectedException(String message) {
        super(message);
    }
}
