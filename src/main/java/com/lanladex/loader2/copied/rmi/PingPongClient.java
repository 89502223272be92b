/*
 * A daemon thread that sends posted pings over one channel and routes each answer to the
 * dispatcher posted with it. post numbers the ping and appends it and its dispatcher under one
 * lock, so both queues keep the same order and answers are matched first in, first out. run waits
 * for work, opens a connection when needed and lets the ChannelManager do the I/O; an IOException
 * fails every waiting dispatcher and empties both queues.
 */
package com.lanladex.loader2.copied.rmi;

import com.lanladex.loader2.copied.client.messages.Ping;
import com.lanladex.loader2.copied.client.messages.Pong;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Sends pings from its own thread and hands each answer to the dispatcher
 * that was posted with the ping.
 */
public abstract class PingPongClient extends Thread {

    protected LinkedList<IDispatcher> pongDispatchers = new LinkedList<IDispatcher>();
    private LinkedList<BufferSizeEstimator.IBytable> pings = new LinkedList<BufferSizeEstimator.IBytable>();
    private ChannelManager channelManager = new ChannelManager();
    private Object signal = new Object();
    /**
     * As a short it wraps from 32767 to -32768.
     */
    private short sequenceNumber = 0;
    private volatile boolean shutdown = false;

    public PingPongClient(String name) {
        super(name);
        setDaemon(true);
    }

    public abstract Pong createPong(ByteBuffer rawAnswer);

    protected abstract void openConnection(ChannelManager channelManager) throws CouldNotConnectException;

    /**
     * Returns the live queue, which post and fail guard by synchronizing on it.
     */
    public LinkedList<BufferSizeEstimator.IBytable> getPings() {
        return pings;
    }

    public boolean hasMoreDispatchers() {
        synchronized (pongDispatchers) {
            return !pongDispatchers.isEmpty();
        }
    }

    public IDispatcher consumeNextDispatcher(short seqNum) {
        synchronized (pongDispatchers) {
            // Takes the oldest dispatcher, the one posted with the earliest unanswered ping.
            return pongDispatchers.pollFirst();
        }
    }

    protected void post(Ping ping, IDispatcher dispatcher) {
        synchronized (pongDispatchers) {
            // Locks nest pongDispatchers and then pings, the same order used in fail.
            ping.sequenceNumber = sequenceNumber++;
            pongDispatchers.add(dispatcher);
            synchronized (pings) {
                pings.add(ping);
            }
        }
        synchronized (signal) {
            // Starting under signal, after the state check, keeps two posters from both calling
            // start, which would throw IllegalThreadStateException.
            if (getState() == State.NEW) {
                start();
            }
            signal.notifyAll();
        }
        channelManager.wakeup();
    }

    public void shutdown() {
        // The flag is volatile so the run loop sees it, and notifyAll wakes a thread that is
        // waiting for work.
        shutdown = true;
        channelManager.shutdown();
        channelManager.close();
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            while (!shutdown) {
                synchronized (signal) {
                    while (!shutdown && !channelManager.hasWork(pongDispatchers)) {
                        // Wakes on a post, on shutdown or after getConnectionWait, and each wake
                        // gives considerClose a turn.
                        signal.wait(channelManager.getConnectionWait());
                        channelManager.considerClose();
                    }
                }
                if (shutdown) {
                    break;
                }
                try {
                    if (!channelManager.hasConnection()) {
                        openConnection(channelManager);
                    }
                    channelManager.doSomeWork();
                } catch (IOException e) {
                    fail(e);
                }
            }
        } catch (InterruptedException e) {
            // ends the client
        } finally {
            channelManager.close();
        }
    }

    /**
     * Copies and clears the queues under the lock, but calls the dispatchers only afterwards,
     * outside any lock.
     */
    private void fail(IOException e) {
        ArrayList<IDispatcher> waiting;
        synchronized (pongDispatchers) {
            waiting = new ArrayList<IDispatcher>(pongDispatchers);
            pongDispatchers.clear();
            synchronized (pings) {
                pings.clear();
            }
        }
        channelManager.close();
        for (IDispatcher dispatcher : waiting) {
            dispatcher.handleConnectionProblem(e);
        }
    }
}
