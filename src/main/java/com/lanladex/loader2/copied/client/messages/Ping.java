/*
 * Base for requests. On the receiving side, run executes the request against the real server
 * object and returns the reply. The default error hooks either rethrow the remote exception or
 * raise a RuntimeException for I/O problems. The sequence number is not written by toBytes here.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.rmi.Loader2RemoteException;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class Ping extends MarshallableMessage {
    /**
     * This public field is not marshalled by this class.
     */
    public short sequenceNumber;

    public Ping() {}
    public Ping(ByteBuffer marshallData) {
        super(marshallData);
    }
    public abstract Pong run(Object realServer);
    /**
     * The IOException is not attached to the thrown RuntimeException.
     */
    public void handleConnectionProblem(IOException e) { throw new RuntimeException(); }
    public void handleException(Loader2RemoteException e) { throw e; }
    
    @Override
    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
    }
    
    @Override
    public String toString() {
        return getClass().getName();
    }
}
