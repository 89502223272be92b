/*
 * Base for replies. letDispatch delivers a decoded reply to the client-side callback object, and
 * handover passes the matching ping to doHandover, which does nothing by default. Framing comes
 * from MarshallableMessage, and sequenceNumber is not serialized here.
 */
package com.lanladex.loader2.copied.client.messages;

import java.nio.ByteBuffer;

public abstract class Pong<E extends Ping> extends MarshallableMessage {
    public short sequenceNumber;

    public Pong() { }
    public abstract void letDispatch(Object realClient);
    public void doHandover(E ping) {}
    public void handover(Ping ping) {
        // This cast is unchecked, so a ping of the wrong subtype fails only inside an overriding
        // doHandover that uses E's members.
        doHandover((E)ping);
    }
    
    public Pong(ByteBuffer marshallData) {
        super(marshallData);
        assert marshallData != null;
    }
    
    @Override
    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;
    }
    
    @Override
    public String toString() {
        return super.toString();
    }
}
