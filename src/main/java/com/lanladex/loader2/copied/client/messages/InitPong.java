package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.copied.client.ILoader2Server;

import java.nio.ByteBuffer;

public class InitPong extends Pong {
    private int firstValue;
    private int secondValue;
    private String[] names;

    public InitPong(int firstValue, int secondValue, String[] names) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.names = names;
    }

    public void letDispatch(Object intf) {
        ILoader2Server.IInitDispatcher dispatcher = (ILoader2Server.IInitDispatcher)intf;
        dispatcher.returnInit(firstValue, secondValue, names);
    }
    public void doHandover(Ping elem) {
    }

    public byte getType() {
        return ILoader2MessageTypes.INITPONG;
    }


    public InitPong(ByteBuffer marshallData) {
        super(marshallData);

        assert marshallData != null;

        firstValue = Util.toInt(marshallData);
        secondValue = Util.toInt(marshallData);

        if (marshallData.get() !=0) {
            int len = Util.getArrayLen(marshallData);
            names = new String[len];
            for (int i = 0; i < len; ++i) {
                String name = Util.toString(marshallData);
                names[i] = name;
            }
        } else {
            names = null;
        }
    }

    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;

        Util.toBytes(firstValue, marshallData);
        Util.toBytes(secondValue, marshallData);

        if (this.names != null) {
             marshallData.put((byte)1);
             Util.putArrayLen(this.names.length, marshallData);
             for (String name : this.names) {
                 Util.toBytes(name, marshallData);
             }
        } else {
             marshallData.put((byte)0);
        }
    }

    public String toString() {
        String s = super.toString();
        s = s + "\t\tint0: " + this.firstValue + "\n";
        s = s + "\t\tint1: " + this.secondValue + "\n";
        if (this.names != null) {
             s = s + "\t\tString[" + this.names.length + "]:\n";
             for (String name : this.names) {
                 s = s + "\t\t\tvar2: " + name + "\n";
             }
        }
        return s;
    }

}
