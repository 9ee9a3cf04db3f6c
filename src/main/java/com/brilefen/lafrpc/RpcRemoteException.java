/*
 * An RpcException subclass, the type a Response carries as its exception.
 */
package com.brilefen.lafrpc;

public class RpcRemoteException extends RpcException {
    public RpcRemoteException() {
        super();
    }

    public RpcRemoteException(String message) {
        super(message);
    }
}
