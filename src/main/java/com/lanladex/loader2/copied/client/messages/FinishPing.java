/*
 * Request that ends the loader exchange. It carries nothing but its type byte. On the receiving
 * side it doubles as the finish dispatcher, so the server's callback stores the FinishPong that
 * run returns.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.client.ILoader2Server;

import java.nio.ByteBuffer;

public class FinishPing extends Loader2Ping implements ILoader2Server.IFinishDispatcher {
    private FinishPong pong; 

    public FinishPing() {
    }

    /**
     * The server is called with this ping as dispatcher. The pong returned is whatever
     * returnFinish stored during that call, or null if the server did not call back before
     * returning.
     */
    @Override
    public Pong run(Object realServer) {
        ((ILoader2Server)realServer).finish(this);
        return pong;
    }

    @Override
    public byte getType() {
        return ILoader2MessageTypes.FINISHPING;
    }

    @Override
    public void returnFinish() {
        this.pong = new FinishPong();
    }



    public FinishPing(ByteBuffer marshallData) {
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
