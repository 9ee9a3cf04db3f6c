/*
 * An RpcException subclass, the type that Serialization's pack and unpack declare they may throw.
 */
package com.brilefen.lafrpc;

public class RpcSerializationException extends RpcException {
    public RpcSerializationException() {
        super();
    }

    public RpcSerializationException(String message) {
        super(message);
    }
}
