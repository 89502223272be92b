/*
 * Exercises the client side of the ping-pong connection. A server pointed at the loopback, where
 * nothing listens, must report CouldNotConnectException to every waiting request, both those
 * queued together and one made later. Serialized remote exceptions are read back with their
 * message, sequence number and cause, while other serialized objects are refused. A deflated
 * message whose compression saves fewer bytes than a length field must still fit a buffer one byte
 * larger than its payload and read back unchanged.
 */
package com.lanladex.loader2.copied.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanladex.loader2.copied.client.ILoader2Server;
import com.lanladex.loader2.copied.client.Loader2Server;
import com.lanladex.loader2.service.ICompilation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.Test;

public class PingPongClientTest {

    /**
     * Records connection problems in a queue for the test thread and fails on any answer or remote
     * exception, since neither can happen without a server.
     */
    private static class Waiting implements ILoader2Server.IGetVersionDispatcher {
        BlockingQueue<IOException> problems = new LinkedBlockingQueue<IOException>();

        public void returnGetVersion(int version) {
            fail("answered " + version);
        }

        public void handleException(Loader2RemoteException remoteException) {
            fail(remoteException.toString());
        }

        public void handleConnectionProblem(IOException connectionProblem) {
            problems.add(connectionProblem);
        }
    }

    private static void assertCouldNotConnect(Waiting dispatcher) throws InterruptedException {
        // poll returns null after 30 seconds with nothing queued, and the assertion message then
        // shows "null".
        IOException problem = dispatcher.problems.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(problem), problem instanceof CouldNotConnectException);
    }

    @Test
    public void everyWaitingPingLearnsThatNoServerAnswers() throws Exception {
        // nothing listens on the loopback's ports 443 and 80 during the unit tests
        Loader2Server server = new Loader2Server(new String[] { "127.0.0.1" }, true);
        Waiting first = new Waiting();
        Waiting second = new Waiting();
        server.getVersion(first, ICompilation.LINUX);
        server.getVersion(second, ICompilation.LINUX);
        assertCouldNotConnect(first);
        assertCouldNotConnect(second);
        Waiting later = new Waiting();
        // Asked after the first two failed, this checks that the server still reports failure
        // instead of leaving later requests waiting.
        server.getVersion(later, ICompilation.LINUX);
        assertCouldNotConnect(later);
        server.shutdown();
    }

    private static ByteBuffer serialize(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    @Test
    public void remoteExceptionsArriveWithTheirCauseAndNothingElseIsRead() throws Exception {
        Loader2RemoteException sent = new Loader2RemoteException("Unknown build", new IOException("gone"));
        sent.sequenceNumber = 3;
        // A null argument to Reader is enough here, since only the exception bytes are decoded.
        Loader2RemoteException read = new Reader(null).readException(serialize(sent));
        assertEquals("Unknown build", read.getMessage());
        assertEquals(3, read.sequenceNumber);
        assertEquals("gone", read.getCause().getMessage());
        // A Date is no remote exception; instead of returning it, readException wraps the refusal,
        // whose cause is an InvalidClassException.
        assertTrue(new Reader(null).readException(serialize(new Date())).getCause() instanceof InvalidClassException);
        // Wrapping an exception that is already a remote exception still puts it in as the cause,
        // unchanged.
        assertSame(sent, Loader2RemoteException.wrap(sent).getCause());
    }

    private static int deflatedLength(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(data);
        deflater.finish();
        // The output array is exactly as long as the input, so when deflating does not shorten the
        // data the result is capped at data.length; the loop below treats that as no saving.
        int len = deflater.deflate(new byte[data.length]);
        deflater.end();
        return len;
    }

    @Test
    public void messageThatCompressionBarelyShortensStillFitsItsBuffer() throws Exception {
        byte[] payload = new byte[200];
        new Random(1).nextBytes(payload);
        // zeros at the start until deflating saves less than its length field takes
        for (int zeros = 0; deflatedLength(payload) >= payload.length; zeros++) {
            payload[zeros] = 0;
        }
        // The saving is less than the 4 bytes that a length field would take.
        assertTrue(deflatedLength(payload) + 4 > payload.length);
        // Room for the payload plus a single byte, the limit this test holds the message to.
        ByteBuffer buffer = ByteBuffer.allocate(1 + payload.length);
        new DeflatedMessage(b -> b.put(payload)).toBytes(buffer);
        buffer.flip();
        ByteBuffer read = DeflatedMessage.createFromData(buffer, buffer.remaining());
        byte[] copy = new byte[read.remaining()];
        read.get(copy);
        assertArrayEquals(payload, copy);
    }
}
