/*
 * Root of the message hierarchy, holding the type-byte framing. Writing puts getType() first, and
 * the ByteBuffer constructor consumes that byte before a subclass reads its own fields, so each
 * subclass's read and write orders line up after it. toByteArray lets a size estimator produce a
 * filled buffer and returns exactly the written bytes.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.rmi.BufferSizeEstimator;

import java.nio.ByteBuffer;

public class MarshallableMessage implements BufferSizeEstimator.IBytable {
    public static final int MAX_MESSAGE_SIZE = 1200;

    public byte getType() {return 0;}
    public byte getFactory() {return -1;}
    
    public static byte peekType(ByteBuffer payload) {
        // The absolute get reads the type without moving the buffer position, so the full message
        // can still be decoded afterwards.
        return payload.get(payload.position());
    }

    public MarshallableMessage() {
    }

    public MarshallableMessage(ByteBuffer data) {
        assert data != null;
        byte type = data.get();
        // This check runs only with assertions enabled. Otherwise a mismatched type byte is
        // consumed silently, and the remaining fields are read as this type.
        assert type == getType() : "Found "+type+", expected: "+getType();
    }

    public void toBytes(ByteBuffer data) {
        assert data != null;
        data.put(getType());
    }

    public String toString() {
        return getClass().getSimpleName() + " (type "+getType()+")\n";
    }

    public byte[] toByteArray(BufferSizeEstimator estimator) {
        ByteBuffer result = estimator.repeatUntilException(this);
        // flip turns the written span into the readable span, so the array length equals the bytes
        // written. For example, after writing 7 bytes the array has 7 elements.
        result.flip();
        byte[] data = new byte[result.remaining()];
        result.get(data);
        return data;
    }
}
