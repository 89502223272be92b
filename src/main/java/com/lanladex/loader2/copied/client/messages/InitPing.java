package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.copied.client.ILoader2Server;

import java.nio.ByteBuffer;

public class InitPing extends Loader2Ping implements ILoader2Server.IInitDispatcher {
    private byte kind;
    private int firstValue;
    private int secondValue;
    private boolean enabled;
    private InitPong pong; 

    public InitPing(byte kind, int firstValue, int secondValue, boolean enabled) {
        this.kind = kind;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.enabled = enabled;
    }

    @Override
    public Pong run(Object realServer) {
        throw new RuntimeException();
    }

    @Override
    public byte getType() {
        return ILoader2MessageTypes.INITPING;
    }

    @Override
    public void returnInit(int firstValue, int secondValue, String[] names) {
        this.pong = new InitPong(firstValue, secondValue, names);
    }



    public InitPing(ByteBuffer marshallData) {
        super(marshallData);

        assert marshallData != null;

        enabled = Util.toBoolean(marshallData);
        kind = Util.toByte(marshallData);
        firstValue = Util.toInt(marshallData);
        secondValue = Util.toInt(marshallData);
    }

    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;

        Util.toBytes(enabled, marshallData);
        Util.toBytes(kind, marshallData);
        Util.toBytes(firstValue, marshallData);
        Util.toBytes(secondValue, marshallData);
    }

    public String toString() {
        String s = super.toString();
        s = s + "\t\tboolean4: " + this.enabled + "\n";
        s = s + "\t\tbyte1: " + this.kind + "\n";
        s = s + "\t\tint2: " + this.firstValue + "\n";
        s = s + "\t\tint3: " + this.secondValue + "\n";
        return s;
    }

}
