/*
 * Opens a non-blocking connection to every address on one port, keeps the first that completes and
 * closes the rest, and repeats on a fallback port when none succeeds. On an encrypted port it
 * writes a start-encryption ping straight to the channel and then switches the reader and writer
 * to the key. Afterwards callers loop on hasWork and doSomeWork, which select on the single
 * channel and let the writer send and the reader read; wakeup breaks a waiting select.
 */
package com.lanladex.loader2.copied.rmi;

import com.lanladex.loader2.copied.OverflowFreeTime;
import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.copied.rmi.v2.ProtocolV2;
import com.lanladex.loader2.copied.rmi.v2.ReaderV2;
import com.lanladex.loader2.copied.rmi.v2.StartEncryptionPing;
import com.lanladex.loader2.copied.rmi.v2.WriterV2;
import com.lanladex.loader2.crypto.SymmetricKey;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Connects to all server addresses at once and keeps the first that answers.
 */
public class ParallelChannel {

    /**
     * Static, so it is shared by every channel, and it goes into the start-encryption ping of each
     * encrypted connection.
     */
    public static String CONNECTION_PASSWORD;
    private static final long CONNECT_TIMEOUT = 10000; // milliseconds
    private static final long SELECT_TIMEOUT = 1000; // milliseconds
    private Reader reader;
    private Writer writer;
    private SocketChannel channel;
    private Selector selector;
    private SelectionKey selectionKey;

    public ParallelChannel(Reader reader, Writer writer, String[] addresses, int port, int fallbackPort) throws IOException {
        this.reader = reader;
        this.writer = writer;
        channel = connect(addresses, port);
        // A fallbackPort of -1 means there is none; port is reassigned so that the encryption test
        // below checks the port that actually answered.
        if (channel == null && fallbackPort != -1) {
            port = fallbackPort;
            channel = connect(addresses, port);
        }
        if (channel == null) {
            throw new IOException("no server answered at " + Arrays.toString(addresses));
        }
        try {
            if (ProtocolV2.isEncryptedPort(port)) {
                startEncryption();
            }
            selector = Selector.open();
            // Registered with no interest ops; doSomeWork sets them on each call.
            selectionKey = channel.register(selector, 0);
        } catch (IOException | RuntimeException e) {
            // Closes the chosen channel so that a failed handshake or selector open leaves no
            // socket behind.
            close();
            throw e;
        }
    }

    private SocketChannel connect(String[] addresses, int port) throws IOException {
        // pending holds every opened channel not yet returned, so the finally block closes all the
        // losers; the winner is removed just before it is returned.
        ArrayList<SocketChannel> pending = new ArrayList<SocketChannel>();
        Selector connecting = Selector.open();
        try {
            for (String address : Util.shuffle(addresses)) {
                SocketChannel candidate = SocketChannel.open();
                pending.add(candidate);
                candidate.configureBlocking(false);
                try {
                    if (candidate.connect(new InetSocketAddress(address, port))) {
                        pending.remove(candidate);
                        return candidate;
                    }
                    candidate.register(connecting, SelectionKey.OP_CONNECT);
                } catch (IOException | UnresolvedAddressException e) {
                    pending.remove(candidate);
                    candidate.close();
                }
            }
            long end = OverflowFreeTime.milliTime() + CONNECT_TIMEOUT;
            while (!pending.isEmpty() && OverflowFreeTime.milliTime() < end) {
                // select(0) would block without limit, so the wait is at least 1 ms.
                connecting.select(Math.max(1, end - OverflowFreeTime.milliTime()));
                for (SelectionKey key : connecting.selectedKeys()) {
                    SocketChannel candidate = (SocketChannel) key.channel();
                    try {
                        // A false result means the channel is still connecting and stays pending;
                        // a failed finish drops only that candidate.
                        if (candidate.finishConnect()) {
                            pending.remove(candidate);
                            return candidate;
                        }
                    } catch (IOException e) {
                        pending.remove(candidate);
                        candidate.close();
                    }
                }
                // The selector keeps selected keys until they are cleared, so old keys would
                // otherwise be handled again in the next round.
                connecting.selectedKeys().clear();
            }
            // Reached when every candidate failed or the 10 seconds ran out.
            return null;
        } finally {
            for (SocketChannel candidate : pending) {
                candidate.close();
            }
            connecting.close();
        }
    }

    private void startEncryption() throws IOException {
        SymmetricKey key = StartEncryptionPing.CUSTOM_KEY;
        if (key == null) {
            key = SymmetricKey.createNew();
        }
        StartEncryptionPing ping = new StartEncryptionPing(key, CONNECTION_PASSWORD);
        // Header and body go out in full before the reader and writer switch, so the ping itself
        // does not pass through them. On an encrypted port the reader and writer must be the V2
        // types, or the casts throw ClassCastException.
        Util.writeFully(channel, ping.getHeader());
        Util.writeFully(channel, ping.getBytes());
        ((ReaderV2) reader).initEncryption(key);
        ((WriterV2) writer).initEncryption(key);
    }

    public boolean hasWork() {
        return writer.hasMoreData() || reader.needMoreData();
    }

    public void doSomeWork() throws IOException {
        int ops = 0;
        if (writer.hasMoreData()) {
            ops |= SelectionKey.OP_WRITE;
        }
        if (reader.needMoreData()) {
            ops |= SelectionKey.OP_READ;
        }
        selectionKey.interestOps(ops);
        // Waits up to one second; with 0 ready keys it returns having done nothing, and the
        // caller's loop checks hasWork again.
        if (selector.select(SELECT_TIMEOUT) == 0) {
            return;
        }
        selector.selectedKeys().clear();
        if (selectionKey.isWritable()) {
            writer.sendData(channel);
        }
        // reading may dispatch an answer that closes this channel
        if (selectionKey.isValid() && selectionKey.isReadable()) {
            reader.readData(channel);
        }
    }

    public void wakeup() {
        // The selector is null only while the constructor has not yet opened it.
        if (selector != null) {
            selector.wakeup();
        }
    }

    public void close() throws IOException {
        // The selector is closed even when closing the channel throws.
        try {
            channel.close();
        } finally {
            if (selector != null) {
                selector.close();
            }
        }
    }
}
