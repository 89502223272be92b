/*
 * Empty reply to FinishPing. On the client, letDispatch casts the waiting dispatcher to the finish
 * callback and fires returnFinish. Its marshalled form is just the type byte.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.client.ILoader2Server;

import java.nio.ByteBuffer;

public class FinishPong extends Pong {
    public FinishPong() {
    }

    public void letDispatch(Object intf) {
        // The cast throws ClassCastException if the dispatcher at the queue head belongs to a
        // different call.
        ILoader2Server.IFinishDispatcher dispatcher = (ILoader2Server.IFinishDispatcher)intf;
        dispatcher.returnFinish();
    }
    public void doHandover(Ping elem) {
    }

    public byte getType() {
        return ILoader2MessageTypes.FINISHPONG;
    }


    public FinishPong(ByteBuffer marshallData) {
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
