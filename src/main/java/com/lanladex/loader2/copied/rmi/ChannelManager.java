/*
 * Holds at most one ParallelChannel, opening it on demand and closing it after a stretch of
 * idleness. A failed attempt is kept as a CouldNotConnectException that openChannel rethrows until
 * its retry delay runs out, so callers do not reconnect in a tight loop. shutdown keeps that error
 * in place for good. doSomeWork stamps the last-use time, which considerClose and
 * getConnectionWait measure against.
 */
package com.lanladex.loader2.copied.rmi;

import com.lanladex.loader2.copied.OverflowFreeTime;
import com.lanladex.loader2.copied.rmi.v2.ProtocolV2;
import com.lanladex.loader2.copied.rmi.v2.ReaderV2;
import com.lanladex.loader2.copied.rmi.v2.WriterV2;

import java.io.IOException;
import java.nio.channels.UnresolvedAddressException;
import java.util.LinkedList;

public class ChannelManager {

    /**
     * Thirty seconds in nanoseconds. It is the initial wait before another connection attempt
     * after a failure.
     */
    private static final long MIN_RETRY_DELAY = 30L * 1000000000L;
    private static final long KEEP_CONNECTION_OPEN_FOR = 30L * 1000000000L; // nanoseconds
    private ParallelChannel channel = null;
    private long lastConnectionUsed;
    private long problemExpiration;
    private long retryDelay = MIN_RETRY_DELAY;
    private CouldNotConnectException problem;
    private static int connects = 0;

    /**
     * Returns the existing channel, or opens one unless a recent failure is still pending. A
     * failed attempt never returns normally: it throws through handleProblem and leaves the
     * channel null.
     */
    public ParallelChannel openChannel(PingPongClient client, String[] addresses, boolean encrypt) throws CouldNotConnectException {
        if (channel == null) {
            CouldNotConnectException problem = getProblem();
            if (problem != null) {
                throw problem;
            }
            try {
                channel = createChannel(client, new ReaderV2(client, true), addresses, encrypt);
            } catch (IOException e) {
                String msg = createErrorMessage(e);
                handleProblem((IOException) new IOException(msg).initCause(e), retryDelay);
            } catch (UnresolvedAddressException e) {
                handleProblem(e, retryDelay);
            }
        }
        return channel;
    }

    /**
     * Each attempt is counted in connects. With encryption, the encrypted port is given first and
     * the plain port second. A RuntimeException from that attempt falls back to the plain port
     * alone, while an IOException goes straight to the caller.
     */
    private ParallelChannel createChannel(PingPongClient client, Reader reader, String[] addresses, boolean encrypt) throws IOException {
        connects++;
        if (encrypt) {
            try {
                return new ParallelChannel(reader, new WriterV2(client.getPings(), true), addresses, ProtocolV2.VERSION2_ENCRYPTED_PORT, ProtocolV2.VERSION2_PORT);
            } catch (IOException e) {
                throw e;
            } catch (RuntimeException e) {
                return new ParallelChannel(reader, new WriterV2(client.getPings(), true), addresses, ProtocolV2.VERSION2_PORT, -1);
            }
        } else {
            return new ParallelChannel(reader, new WriterV2(client.getPings(), true), addresses, ProtocolV2.VERSION2_PORT, -1);
        }
    }

    private String createErrorMessage(IOException e) {
        return new StringBuilder("Could not connect, ").append(e.getMessage()).toString();
    }

    /**
     * With a zero delay, a failure expires as soon as the clock moves past it, so the next
     * openChannel tries again.
     */
    public void disableRetryDelay() {
        retryDelay = 0;
    }

    /**
     * Always throws. It records the problem and the time at which it stops blocking openChannel.
     */
    private synchronized void handleProblem(Exception e, long retryDelay) throws CouldNotConnectException {
        problemExpiration = OverflowFreeTime.nanoTime() + retryDelay;
        problem = new CouldNotConnectException(e);
        throw problem;
    }

    public synchronized void shutdown() {
        problem = new CouldNotConnectException("Shutdown");
        // now is never greater than Long.MAX_VALUE, so getProblem keeps returning this error.
        problemExpiration = Long.MAX_VALUE;
    }

    public synchronized CouldNotConnectException getProblem() {
        if (problem != null) {
            long now = OverflowFreeTime.nanoTime();
            if (now > problemExpiration) {
                problem = null;
            }
        }
        return problem;
    }

    public void wakeup() {
        if (channel != null) {
            channel.wakeup();
        }
    }

    public boolean hasWork(LinkedList<IDispatcher> pongDispatchers) {
        if (channel == null) {
            return !pongDispatchers.isEmpty();
        }
        return channel.hasWork();
    }

    public boolean hasConnection() {
        if (channel != null) {
            return true;
        }
        return false;
    }

    /**
     * Needs an open channel. The timestamp it sets keeps considerClose from closing a connection
     * that is in use.
     */
    public void doSomeWork() throws IOException {
        channel.doSomeWork();
        lastConnectionUsed = OverflowFreeTime.nanoTime();
    }

    public void considerClose() {
        long now = OverflowFreeTime.nanoTime();
        long diff = now - lastConnectionUsed;
        if (diff > KEEP_CONNECTION_OPEN_FOR) {
            close();
        }
    }

    /**
     * Errors from closing are dropped, and the channel is cleared in any case, so the next
     * openChannel reconnects.
     */
    public void close() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
            } finally {
                channel = null;
            }
        }
    }

    public long getConnectionWait() {
        if (channel == null) {
            return 0;
        } else {
            // Milliseconds until considerClose would close the channel, plus 100. Last used 10 s
            // ago gives 20000 + 100 = 20100. Last used 40 s ago gives a negative value, which is
            // returned as 1.
            long delay = (KEEP_CONNECTION_OPEN_FOR - (OverflowFreeTime.nanoTime() - lastConnectionUsed)) / 1000000 + 100;
            return delay <= 0 ? 1 : delay;
        }
    }
}
