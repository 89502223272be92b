/*
 * Empty acknowledgement for JumpToPing. On the client, letDispatch casts the waiting dispatcher to
 * the jump callback and calls returnJumpTo. It marshals to only its type byte.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.client.ILoader2Server;

import java.nio.ByteBuffer;

public class JumpToPong extends Pong {
    public JumpToPong() {
    }

    public void letDispatch(Object intf) {
        // A dispatcher of another call type at the queue head makes this cast throw
        // ClassCastException.
        ILoader2Server.IJumpToDispatcher dispatcher = (ILoader2Server.IJumpToDispatcher)intf;
        dispatcher.returnJumpTo();
    }
    public void doHandover(Ping elem) {
    }

    public byte getType() {
        return ILoader2MessageTypes.JUMPTOPONG;
    }


    public JumpToPong(ByteBuffer marshallData) {
        super(marshallData);

        assert marshallData != null;

    }

    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;

    }

    public String toString() {
        return super.toString();
    }

}
