/*
 * Turns objects into bytes and back; either direction may throw RpcSerializationException.
 */
package com.brilefen.lafrpc;

public interface Serialization {
    byte[] pack(Object obj) throws RpcSerializationException;

    Object unpack(byte[] data) throws RpcSerializationException;
}
