/*
 * Holds one call sent to the other end: an id, the method name, positional and keyword arguments,
 * optional headers, an int channel and a byte[] rawSocket. isOk() accepts the request only when
 * the id and method name are non-empty and both argument containers are non-null. Headers, channel
 * and rawSocket are not checked.
 */
package com.brilefen.lafrpc.impl;

import com.brilefen.utils.IoUtils;

import java.util.List;
import java.util.Map;

public class Request {
    private String id;
    private String methodName;
    private List<Object> args;
    private Map<String, Object> kwargs;
    private Map<String, Object> headers;
    private int channel;
    private byte[] rawSocket;

    /**
     * An id, a method name, args and kwargs are required.
     */
    public boolean isOk() {
        // An empty list or map still passes; only a null args or kwargs fails, and a null or empty
        // string fails for the id and method name.
        return !IoUtils.isEmpty(id) && !IoUtils.isEmpty(methodName) && args != null && kwargs != null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<Object> getArgs() {
        return args;
    }

    public void setArgs(List<Object> args) {
        this.args = args;
    }

    public Map<String, Object> getKwargs() {
        return kwargs;
    }

    public void setKwargs(Map<String, Object> kwargs) {
        this.kwargs = kwargs;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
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
