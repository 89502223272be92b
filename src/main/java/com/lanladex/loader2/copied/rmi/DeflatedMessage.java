/*
 * Wraps another message and deflates its bytes when that makes them smaller. A one-byte marker
 * comes first, so createFromData knows whether to inflate.
 */
package com.lanladex.loader2.copied.rmi;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DeflatedMessage implements BufferSizeEstimator.IBytable {

    private static final byte COMPRESSED = 1;
    private static final byte UNCOMPRESSED = 2;
    private BufferSizeEstimator.IBytable wrapped;
    /**
     * Shared by all instances, so each use is synchronized on it and it is reset afterwards.
     */
    private static final Deflater DEFLATOR = new Deflater(Deflater.BEST_SPEED);

    public DeflatedMessage(BufferSizeEstimator.IBytable wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Needs an array-backed buffer. The plain payload is written first. If compression wins, the
     * marker is overwritten and the output becomes marker, original length, compressed bytes: 1000
     * plain bytes that deflate to 300 become 1 + 4 + 300.
     */
    public void toBytes(ByteBuffer buffer) {
        buffer.put(UNCOMPRESSED);
        int pos = buffer.position();
        wrapped.toBytes(buffer);
        synchronized (DEFLATOR) {
            byte[] original = buffer.array();
            int offset = buffer.arrayOffset() + pos;
            int len = buffer.position() - pos;
            DEFLATOR.setInput(original, offset, len);
            DEFLATOR.finish();
            byte[] compressed = new byte[len];
            int compressedLength = DEFLATOR.deflate(compressed);
            // only replace the plain payload when compression, with its length field, actually saves space
            if (compressedLength + 4 < len) {
                buffer.position(pos - 1);
                buffer.put(COMPRESSED);
                buffer.putInt(len);
                buffer.put(compressed, 0, compressedLength);
            }
            DEFLATOR.reset();
        }
    }

    /**
     * len counts the marker and the length field too, so a compressed message of len 305 holds 300
     * deflated bytes. An uncompressed one comes back as the same buffer, positioned just past the
     * marker.
     */
    public static ByteBuffer createFromData(ByteBuffer buffer, int len) throws DataFormatException {
        byte type = buffer.get();
        if (type == UNCOMPRESSED) {
            return buffer;
        }
        assert type == COMPRESSED;
        int origLen = buffer.getInt();
        byte[] original = new byte[origLen];
        Inflater inflater = new Inflater();
        byte[] compressed = new byte[len - 5];
        buffer.get(compressed);
        inflater.setInput(compressed);
        inflater.inflate(original);
        inflater.end();
        return ByteBuffer.wrap(original);
    }
}
