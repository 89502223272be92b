/*
 * Start-of-session request carrying kind, local version, build and an update flag. Serialization
 * writes these fields after the type byte in a fixed order that differs from the constructor's
 * parameter order. returnInit wraps the server's answer in an InitPong. run always throws, so this
 * ping is never executed against a server here.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.copied.client.ILoader2Server;

import java.nio.ByteBuffer;

public class InitPing extends Loader2Ping implements ILoader2Server.IInitDispatcher {
    private byte kind;
    private int localVersion;
    private int build;
    private boolean getUpdate;
    private InitPong pong; 

    public InitPing(byte kind, int localVersion, int build, boolean getUpdate) {
        this.kind = kind;
        this.localVersion = localVersion;
        this.build = build;
        this.getUpdate = getUpdate;
    }

    @Override
    public Pong run(Object realServer) {
        // This throws unconditionally, so no pong is produced through run for this message type.
        throw new RuntimeException();
    }

    @Override
    public byte getType() {
        return ILoader2MessageTypes.INITPING;
    }

    @Override
    public void returnInit(int currentVersion, int totItems, String[] names) {
        // The names array is stored by reference in the pong, not copied.
        this.pong = new InitPong(currentVersion, totItems, names);
    }



    public InitPing(ByteBuffer marshallData) {
        super(marshallData);

        assert marshallData != null;

        // The wire order is getUpdate, kind, localVersion, build, not the constructor order.
        // Reordering either this constructor or toBytes alone breaks decoding.
        getUpdate = Util.toBoolean(marshallData);
        kind = Util.toByte(marshallData);
        localVersion = Util.toInt(marshallData);
        build = Util.toInt(marshallData);
    }

    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;

        Util.toBytes(getUpdate, marshallData);
        Util.toBytes(kind, marshallData);
        Util.toBytes(localVersion, marshallData);
        Util.toBytes(build, marshallData);
    }

    public String toString() {
        String s = super.toString();
        s = s + "\t\tgetUpdate: " + this.getUpdate + "\n";
        s = s + "\t\tkind: " + this.kind + "\n";
        s = s + "\t\tlocalVersion: " + this.localVersion + "\n";
        s = s + "\t\tbuild: " + this.build + "\n";
        return s;
    }

}
