/*
 * Writes one instance of every message type to bytes, reads it back through the factory, and
 * checks that the copy has the same class and writes the same bytes; a type byte the factory does
 * not know must raise IllegalArgumentException.
 */
package com.lanladex.loader2.copied.client.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanladex.loader2.copied.rmi.BufferSizeEstimator;
import com.lanladex.loader2.loader.data.ItemData;
import com.lanladex.loader2.service.ICompilation;

import java.nio.ByteBuffer;

import org.junit.Test;

public class Loader2MessageFactoryTest {

    @Test
    public void everyMessageTypeSurvivesTheWire() {
        MarshallableMessage[] messages = { new FinishPing(), new FinishPong(), new GetClassesPing(),
                new GetClassesPong(new ItemData("com/lanladex/A.class", new byte[] { 1, 2, 3 })),
                new GetVersionPing(ICompilation.NAS), new GetVersionPong(7), new InitPing(ICompilation.LINUX, 3, 5, true),
                new InitPong(5, 2, new String[] { "com/lanladex/A.class", "b.txt" }), new JumpToPing("b.txt"),
                new JumpToPong() };
        for (MarshallableMessage message : messages) {
            byte[] data = message.toByteArray(new BufferSizeEstimator(100));
            MarshallableMessage copy = Loader2MessageFactory.createStatic(ByteBuffer.wrap(data));
            assertEquals(message.getClass(), copy.getClass());
            // Comparing the copy's bytes with the original's checks every written field without
            // relying on the messages defining equals.
            assertArrayEquals(message.toString(), data, copy.toByteArray(new BufferSizeEstimator(100)));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTypeIsAnError() {
        // A single type byte of 42 with no body must be refused for its type.
        Loader2MessageFactory.createStatic(ByteBuffer.wrap(new byte[] { 42 }));
    }
}
