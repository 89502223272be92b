/*
 * Request for the current version of a given kind. It holds the kind byte, sends it after the type
 * byte, and on the receiving side calls the server with itself as dispatcher. The server's
 * returnGetVersion call creates the GetVersionPong that run hands back.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.copied.client.ILoader2Server;

import java.nio.ByteBuffer;

public class GetVersionPing extends Loader2Ping implements ILoader2Server.IGetVersionDispatcher {
    private byte kind;
    private GetVersionPong pong; 

    public GetVersionPing(byte kind) {
        this.kind = kind;
    }

    @Override
    public Pong run(Object realServer) {
        ((ILoader2Server)realServer).getVersion(this, this.kind);
        // This is null if the server did not call returnGetVersion before getVersion returned.
        return pong;
    }

    @Override
    public byte getType() {
        return ILoader2MessageTypes.GETVERSIONPING;
    }

    @Override
    public void returnGetVersion(int version) {
        this.pong = new GetVersionPong(version);
    }



    public GetVersionPing(ByteBuffer marshallData) {
        super(marshallData);

        assert marshallData != null;

        // The kind is read right after the type byte that the base constructor consumed, matching
        // the order toBytes writes.
        kind = Util.toByte(marshallData);
    }

    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;

        Util.toBytes(kind, marshallData);
    }

    public String toString() {
        String s = super.toString();
        s = s + "\t\tkind: " + this.kind + "\n";
        return s;
    }

}
