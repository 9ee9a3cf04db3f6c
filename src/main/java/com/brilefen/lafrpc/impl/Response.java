/*
 * Holds the reply to one request, matched to it by id: a result or an RpcRemoteException, plus an
 * int channel and a byte[] rawSocket. isOk() checks only the id, so a response with neither a
 * result nor an exception still passes.
 */
package com.brilefen.lafrpc.impl;

import com.brilefen.lafrpc.RpcRemoteException;
import com.brilefen.utils.IoUtils;

public class Response {
    private String id;
    private Object result;
    private RpcRemoteException exception;
    private int channel;
    private byte[] rawSocket;

    /**
     * A response needs the id of its request.
     */
    public boolean isOk() {
        // A null id and an empty id both fail.
        return !IoUtils.isEmpty(id);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public RpcRemoteException getException() {
        return exception;
    }

    public void setException(RpcRemoteException exception) {
        this.exception = exception;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public byte[] getRawSocket() {
        return rawSocket;
    }

    public void setRawSocket(byte[] rawSocket) {
        this.rawSocket = rawSocket;
    }
}
