/*
 * Reads length-prefixed answers from a socket channel, alternating between a 4-byte header and a
 * body in one reused buffer. readData can be called whenever data arrives, but only a completely
 * filled buffer moves it to the next state. A negative header length marks a serialized exception.
 * Each finished body becomes a Pong or a Loader2RemoteException and goes to the dispatcher the
 * client holds for its sequence number. The byte totals and the volume listener are shared by all
 * instances.
 */
package com.lanladex.loader2.copied.rmi;

import com.lanladex.loader2.copied.client.messages.Pong;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;

public class Reader {

    private PingPongClient client;
    private ByteBuffer buffer;
    private boolean readingHeader;
    private boolean readingException;
    private static long totalBytesRead = 0L;
    private static long nextReport = 100L;
    private static ITransferVolumeListener listener;
    // a remote exception holds throwables, their stack traces and their list of suppressed ones
    private static final ObjectInputFilter EXCEPTION_CLASSES = ObjectInputFilter.allowFilter(
            c -> Throwable.class.isAssignableFrom(c) || c == StackTraceElement.class || c == StackTraceElement[].class
                    || c == ArrayList.class || c == Collections.emptyList().getClass(), ObjectInputFilter.Status.REJECTED);

    public Reader(PingPongClient client) {
        this.client = client;
        // Starts out expecting a header, so the buffer is sized to fit one.
        buffer = ByteBuffer.allocate(getHeaderSize());
        readingHeader = true;
        readingException = false;
    }

    protected int getHeaderSize() {
        return 4;
    }

    public static void setVolumeListener(ITransferVolumeListener listener) {
        Reader.listener = listener;
    }

    public boolean needMoreData() {
        return client.hasMoreDispatchers();
    }

    /**
     * A read of -1 means the peer closed the stream. Once the buffer is full, a header becomes the
     * limit for the body, and the buffer grows only when it is too small. A full body is
     * dispatched and the limit is set back to a header's size. For example, header -120 sets
     * readingException and waits for 120 body bytes.
     */
    public void readData(SocketChannel channel) throws IOException {
        if (buffer.hasRemaining()) {
            int read = channel.read(buffer);
            if (read == -1) {
                throw new ClosedChannelException();
            }
            stats(read);
        }
        if (!buffer.hasRemaining()) {
            buffer.flip();
            if (readingHeader) {
                int len = readMessageLength(buffer);
                if (buffer.capacity() < len) {
                    buffer = ByteBuffer.allocate(len);
                } else {
                    buffer.clear();
                    buffer.limit(len);
                }
            } else {
                dispatchAnswer(buffer, readingException);
                buffer.clear();
                buffer.limit(getHeaderSize());
            }
            readingHeader = !readingHeader;
        }
    }

    private void stats(int read) {
        totalBytesRead += read;
        if (listener != null) {
            listener.notifyRead(read);
        }
        if (totalBytesRead > nextReport) {
            nextReport *= 2;
        }
    }

    /**
     * Sets readingException as a side effect, and the next body's dispatch depends on it.
     */
    protected int readMessageLength(ByteBuffer buffer) throws IOException {
        assert buffer.remaining() == 4;
        int len = buffer.getInt();
        // a negative length marks a serialized exception instead of a regular answer
        readingException = len < 0;
        if (readingException) {
            len = -len;
        }
        return len;
    }

    /**
     * An exception that looks like a lost connection is thrown as CouldNotConnectException instead
     * of reaching a dispatcher.
     */
    protected void dispatchAnswer(ByteBuffer buffer, boolean readingException) throws CouldNotConnectException {
        if (readingException) {
            Loader2RemoteException exception = readException(buffer);
            if (exception.isTreatAsConnectionProblem()) {
                throw new CouldNotConnectException(exception);
            }
            dispatch(exception);
        } else {
            Pong answer = client.createPong(buffer);
            dispatch(answer);
        }
    }

    /**
     * An answer with no registered dispatcher is dropped.
     */
    protected void dispatch(Pong answer) {
        IDispatcher dispatcher = client.consumeNextDispatcher(answer.sequenceNumber);
        if (dispatcher != null) {
            answer.letDispatch(dispatcher);
        }
    }

    /**
     * Unlike an answer, an exception with no dispatcher is raised as a RuntimeException.
     */
    private void dispatch(Loader2RemoteException e) {
        IDispatcher dispatcher = client.consumeNextDispatcher(e.sequenceNumber);
        if (dispatcher == null) {
            throw new RuntimeException(e);
        }
        dispatcher.handleException(e);
    }

    /**
     * The filter limits deserialization to the classes allowed by EXCEPTION_CLASSES. Any failure,
     * including an object of the wrong type, is returned wrapped in a Loader2RemoteException
     * rather than thrown.
     */
    protected Loader2RemoteException readException(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            in.setObjectInputFilter(EXCEPTION_CLASSES);
            return (Loader2RemoteException) in.readObject();
        } catch (Exception e) {
            return new Loader2RemoteException(e);
        }
    }
}
