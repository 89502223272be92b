/*
 * Drains a shared queue of messages onto a socket channel, framing each with a 4-byte length
 * prefix in one reusable buffer. A message is taken only after the previous one has been fully
 * written, so sendData can be called repeatedly as the channel accepts bytes.
 */
package com.lanladex.loader2.copied.rmi;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

public class Writer {

    private LinkedList<BufferSizeEstimator.IBytable> pingQueue;
    private ByteBuffer buffer;
    private static ITransferVolumeListener listener;

    public Writer(LinkedList<BufferSizeEstimator.IBytable> pingQueue) {
        this.pingQueue = pingQueue;
        buffer = ByteBuffer.allocate(100);
        // A zero limit makes the first sendData pull a message.
        buffer.limit(0);
    }

    public static void setVolumeListener(ITransferVolumeListener listener) {
        Writer.listener = listener;
    }

    public boolean hasMoreData() {
        if (pingQueue.isEmpty() && !buffer.hasRemaining()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Callers must check hasMoreData first, since removeFirst fails on an empty queue. The queue
     * is locked because it is shared.
     */
    public void sendData(SocketChannel channel) throws IOException {
        assert hasMoreData();
        if (!buffer.hasRemaining()) {
            BufferSizeEstimator.IBytable msg;
            synchronized (pingQueue) {
                msg = pingQueue.removeFirst();
            }
            buffer = fillBuffer(buffer, msg);
        }
        if (buffer.hasRemaining()) {
            int sent = channel.write(buffer);
            if (listener != null) {
                listener.notifySent(sent);
            }
        }
    }

    /**
     * Serialization starts from scratch after each overflow, with four times the capacity: 100,
     * 400, 1600. The prefix does not count itself, so 54 bytes in all give a length of 50.
     */
    protected ByteBuffer fillBuffer(ByteBuffer buffer, BufferSizeEstimator.IBytable msg) {
        while (true) {
            try {
                buffer.clear();
                // placeholder for the length prefix, filled in after serialization
                buffer.putInt(0);
                msg.toBytes(buffer);
                buffer.flip();
                buffer.putInt(0, buffer.remaining() - 4);
                return buffer;
            } catch (BufferOverflowException e) {
                buffer = ByteBuffer.allocate(buffer.capacity() * 4);
            }
        }
    }
}
