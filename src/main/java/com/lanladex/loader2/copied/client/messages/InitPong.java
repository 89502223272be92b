/*
 * Reply to InitPing with the server's current version, an item total and an optional array of
 * names. letDispatch forwards all three to the waiting init dispatcher. The wire form is the type
 * byte, two ints, then a flag-guarded name array, decoded in the same order.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.copied.client.ILoader2Server;

import java.nio.ByteBuffer;

public class InitPong extends Pong {
    private int currentVersion;
    private int totItems;
    private String[] names;

    public InitPong(int currentVersion, int totItems, String[] names) {
        this.currentVersion = currentVersion;
        this.totItems = totItems;
        this.names = names;
    }

    public void letDispatch(Object intf) {
        ILoader2Server.IInitDispatcher dispatcher = (ILoader2Server.IInitDispatcher)intf;
        dispatcher.returnInit(currentVersion, totItems, names);
    }
    public void doHandover(Ping elem) {
    }

    public byte getType() {
        return ILoader2MessageTypes.INITPONG;
    }


    public InitPong(ByteBuffer marshallData) {
        super(marshallData);

        assert marshallData != null;

        currentVersion = Util.toInt(marshallData);
        // totItems is read as a separate int; nothing here ties it to the length of names.
        totItems = Util.toInt(marshallData);

        // The flag byte is 0 for a null array, and any other value means a length and that many
        // strings follow. For example, names {"a","b"} is written as flag 1, length 2, then two
        // strings, while null is written as the single flag 0.
        if (marshallData.get() !=0) {
            int len = Util.getArrayLen(marshallData);
            names = new String[len];
            for (int i = 0; i < len; ++i) {
                names[i] = Util.toString(marshallData);
            }
        } else {
            names = null;
        }
    }

    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;

        Util.toBytes(currentVersion, marshallData);
        Util.toBytes(totItems, marshallData);

        if (this.names != null) {
             // The writer always emits 1, which the reader accepts as nonzero.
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
        s = s + "\t\tcurrentVersion: " + this.currentVersion + "\n";
        s = s + "\t\ttotItems: " + this.totItems + "\n";
        // A null names array is left out of the text entirely, while an empty array still prints
        // its String[0] header.
        if (this.names != null) {
             s = s + "\t\tString[" + this.names.length + "]:\n";
             for (String name : this.names) {
                 s = s + "\t\t\tname: " + name + "\n";
             }
        }
        return s;
    }

}
