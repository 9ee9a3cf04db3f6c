/*
 * Checked base exception for RPC failures, with an optional message.
 */
package com.brilefen.lafrpc;

public class RpcException extends Exception {
    public RpcException() {
        super();
    }

    public RpcException(String message) {
        super(message);
    }
}
