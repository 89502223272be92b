/*
 * Reply holding one int version for a GetVersionPing. letDispatch casts the waiting dispatcher and
 * passes the version to returnGetVersion. On the wire, the version follows the type byte.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.copied.client.ILoader2Server;

import java.nio.ByteBuffer;

public class GetVersionPong extends Pong {
    private int version;

    public GetVersionPong(int version) {
        this.version = version;
    }

    public void letDispatch(Object intf) {
        ILoader2Server.IGetVersionDispatcher dispatcher = (ILoader2Server.IGetVersionDispatcher)intf;
        // The cast fails with ClassCastException if the head dispatcher is not a version callback.
        dispatcher.returnGetVersion(version);
    }
    public void doHandover(Ping elem) {
    }

    public byte getType() {
        return ILoader2MessageTypes.GETVERSIONPONG;
    }


    public GetVersionPong(ByteBuffer marshallData) {
        super(marshallData);

        assert marshallData != null;

        // This reads one int after the type byte and must mirror Util.toBytes(version) in toBytes.
        version = Util.toInt(marshallData);
    }

    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;

        Util.toBytes(version, marshallData);
    }

    public String toString() {
        String s = super.toString();
        s = s + "\t\tversion: " + this.version + "\n";
        return s;
    }

}
