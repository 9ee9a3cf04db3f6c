/*
 * Converts Java values to and from MessagePack bytes by walking them recursively. pack dispatches
 * on the runtime type and unpack on the next value type read, so lists and maps nest to any depth.
 * Library errors in either direction are rethrown as RpcSerializationException with the same
 * message. Values do not round-trip exactly: any List comes back as an ArrayList and any Map as a
 * HashMap.
 */
package com.brilefen.lafrpc;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.ExtensionTypeHeader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MessagePack with two extension types: a UseStream (whether it prefers a raw socket) and an
 * RpcRemoteException (its message). Integers come back as Long, floats as Double.
 */
public class MessagePackSerialization implements Serialization {
    /**
     * Extension type codes; both ends must use the same numbers for UseStream and
     * RpcRemoteException.
     */
    private static final byte UseStreamType = 1;
    private static final byte RpcRemoteExceptionType = 2;

    @Override
    public byte[] pack(Object obj) throws RpcSerializationException {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        try {
            pack(packer, obj);
        } catch (IOException | MessagePackException e) {
            throw new RpcSerializationException(e.getMessage());
        }
        return packer.toByteArray();
    }

    private void pack(MessagePacker packer, Object obj) throws IOException, RpcSerializationException {
        if (obj == null) {
            packer.packNil();
        } else if (obj instanceof Boolean) {
            packer.packBoolean((Boolean) obj);
        } else if (obj instanceof Float || obj instanceof Double) {
            packer.packDouble(((Number) obj).doubleValue());
        } else if (obj instanceof Number) {
            // Every other Number, including BigDecimal, is narrowed by longValue: a BigDecimal of
            // 2.5 is sent as 2.
            packer.packLong(((Number) obj).longValue());
        } else if (obj instanceof String) {
            packer.packString((String) obj);
        } else if (obj instanceof byte[]) {
            // Binary is written as a length header followed by the raw bytes, so it stays distinct
            // from a UTF-8 string.
            packer.packBinaryHeader(((byte[]) obj).length);
            packer.writePayload((byte[]) obj);
        } else if (obj instanceof List) {
            packer.packArrayHeader(((List<?>) obj).size());
            for (Object item : (List<?>) obj)
                pack(packer, item);
        } else if (obj instanceof Map) {
            // The header carries the entry count, so each key and then its value must follow.
            packer.packMapHeader(((Map<?, ?>) obj).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                pack(packer, entry.getKey());
                pack(packer, entry.getValue());
            }
        } else if (obj instanceof UseStream) {
            packer.packExtensionTypeHeader(UseStreamType, 1);
            // One payload byte: 1 when a raw socket is preferred, 0 otherwise.
            packer.writePayload(new byte[] { (byte) (((UseStream) obj).preferRawSocket ? 1 : 0) });
        } else if (obj instanceof RpcRemoteException) {
            String message = ((RpcRemoteException) obj).getMessage();
            // A null message is sent as empty, so it comes back as an empty string, not null.
            byte[] payload = (message == null ? "" : message).getBytes(StandardCharsets.UTF_8);
            packer.packExtensionTypeHeader(RpcRemoteExceptionType, payload.length);
            packer.writePayload(payload);
        } else {
            // Any other type, such as a Set or a custom object, fails the whole pack.
            throw new RpcSerializationException("can not serialize " + obj.getClass().getName());
        }
    }

    @Override
    public Object unpack(byte[] data) throws RpcSerializationException {
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);
        try {
            return unpack(unpacker);
        } catch (IOException | MessagePackException e) {
            throw new RpcSerializationException(e.getMessage());
        }
    }

    private Object unpack(MessageUnpacker unpacker) throws IOException, RpcSerializationException {
        // getNextFormat peeks without consuming; each case then reads the value itself.
        switch (unpacker.getNextFormat().getValueType()) {
            case NIL:
                unpacker.unpackNil();
                return null;
            case BOOLEAN:
                return unpacker.unpackBoolean();
            case INTEGER:
                // Integers of every width come back as Long; an unsigned value above
                // Long.MAX_VALUE makes unpackLong throw.
                return unpacker.unpackLong();
            case FLOAT:
                return unpacker.unpackDouble();
            case STRING:
                return unpacker.unpackString();
            case BINARY:
                return unpacker.readPayload(unpacker.unpackBinaryHeader());
            case ARRAY: {
                int size = unpacker.unpackArrayHeader();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++)
                    list.add(unpack(unpacker));
                return list;
            }
            case MAP: {
                int size = unpacker.unpackMapHeader();
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++)
                    map.put(unpack(unpacker), unpack(unpacker));
                return map;
            }
            case EXTENSION: {
                ExtensionTypeHeader header = unpacker.unpackExtensionTypeHeader();
                byte[] payload = unpacker.readPayload(header.getLength());
                // A type-1 extension whose length is not one is not read as UseStream; it fails
                // the second check and ends in the unknown-type error.
                if (header.getType() == UseStreamType && payload.length == 1)
                    return new UseStream(payload[0] != 0);
                if (header.getType() == RpcRemoteExceptionType)
                    return new RpcRemoteException(new String(payload, StandardCharsets.UTF_8));
                throw new RpcSerializationException("unknown extension type " + header.getType());
            }
            default:
                throw new RpcSerializationException("unknown value type.");
        }
    }
}
