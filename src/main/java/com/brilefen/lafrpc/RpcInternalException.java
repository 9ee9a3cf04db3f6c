/*
 * A checked RpcException subtype, built with or without a message.
 */
package com.brilefen.lafrpc;

public class RpcInternalException extends RpcException {
    public RpcInternalException() {
        super();
    }

    public RpcInternalException(String message) {
        super(message);
    }
}
