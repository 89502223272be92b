/*
 * Request asking the server to jump to a named target. The target string is optional on the wire,
 * guarded by a presence flag after the type byte. On the receiving side, run passes the target and
 * this ping as dispatcher, and returnJumpTo records the JumpToPong to send back.
 */
package com.lanladex.loader2.copied.client.messages;

import com.lanladex.loader2.copied.Util;
import com.lanladex.loader2.copied.client.ILoader2Server;

import java.nio.ByteBuffer;

public class JumpToPing extends Loader2Ping implements ILoader2Server.IJumpToDispatcher {
    private String target;
    private JumpToPong pong; 

    public JumpToPing(String target) {
        this.target = target;
    }

    @Override
    public Pong run(Object realServer) {
        ((ILoader2Server)realServer).jumpTo(this, this.target);
        // This is null unless the server called returnJumpTo during jumpTo.
        return pong;
    }

    @Override
    public byte getType() {
        return ILoader2MessageTypes.JUMPTOPING;
    }

    @Override
    public void returnJumpTo() {
        this.pong = new JumpToPong();
    }



    public JumpToPing(ByteBuffer marshallData) {
        super(marshallData);

        assert marshallData != null;

        // A flag byte of 0 restores a null target. Any other value means a string follows.
        if (marshallData.get() == 0) {
             this.target = null;
         } else {
             this.target = Util.toString(marshallData);
         }
    }

    public void toBytes(ByteBuffer marshallData) {
        super.toBytes(marshallData);
        assert marshallData != null;

        // A null target is written as the single byte 0. Otherwise, 1 is written and then the
        // string, matching the constructor's read order.
        if (this.target == null) {
             marshallData.put((byte) 0);
        }
        else {
             marshallData.put((byte) 1);
             Util.toBytes(this.target, marshallData);
        }
    }

    public String toString() {
        String s = super.toString();
        s = s + "\t\ttarget: " + this.target + "\n";
        return s;
    }

}
